/*
 * Builds a table-and-column key whose name joins both with an underscore.
 */
package com.dravivo.connectionbus.mapping

case class ForeignKeyConstraintKey(tableName: String, columnName: String) {
  def keyName: String = tableName + "_" + columnName
}
