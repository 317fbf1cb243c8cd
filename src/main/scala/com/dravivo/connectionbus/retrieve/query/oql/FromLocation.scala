package com.dravivo.connectionbus.retrieve.query.oql

/**
 * A table or entity named in a FROM clause or join, with an optional alias.
 */
class FromLocation(name: String, alias: String) extends Location(name, alias) with FromClauseElement with Cloneable {

  def this(name: String) = this(name, null)

  override def setAlias(alias: String): FromLocation = {
    super.setAlias(alias)
    this
  }

  override def clone(): FromLocation = super.clone().asInstanceOf[FromLocation]
}
