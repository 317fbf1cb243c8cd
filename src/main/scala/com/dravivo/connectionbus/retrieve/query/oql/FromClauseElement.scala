package com.dravivo.connectionbus.retrieve.query.oql

/**
 * Something a FROM clause can read from: a table (FromLocation) or a sub query (SubQuery).
 */
trait FromClauseElement {
  def getName(): String

  def getAlias(): String

  def setAlias(alias: String): FromClauseElement
}
