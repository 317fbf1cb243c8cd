package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import scala.jdk.CollectionConverters._

case class TableUniqueConstraint(name: String, table: Table, columns: List[Column]) {

  // Java view of the columns, for callers that expect a java.util.List.
  def asJavaColumns: java.util.List[Column] = this.columns.asJava

  /**
   * Columns a and b render as a:b; an empty list leaves that field empty.
   */
  override def toString(): String = s"${this.getClass.getSimpleName}(${name},${table.getTableName},${columns.map(_.getColumnName).mkString(":")})"

}
