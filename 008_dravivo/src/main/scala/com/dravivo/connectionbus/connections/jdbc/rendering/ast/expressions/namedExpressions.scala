/*
 * Expression nodes that render as double-quoted SQL: a column, a star and an alias, each with an
 * optional table qualifier where the constructor takes one.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class Attribute(name: String, table: Option[String] = None) extends Expression {
  override def dataType: DataTypeEnum = DataTypeEnum.Unknown
  /**
   * Attribute("id", Some("t")) renders "t"."id"; without a table only "id".
   */
  override def toString: String = table.map("\"" + _ + "\".").getOrElse("") + "\"" + name + "\""
}

case class Star(table: Option[String]) extends Expression {
  override def dataType: DataTypeEnum = DataTypeEnum.Unknown
  override def toString: String = table.map("\"" + _ + "\".*").getOrElse("*")
}

case class Alias(child: Expression, name: String) extends Expression {
  /**
   * An alias takes its child's data type, since renaming doesn't change the value.
   */
  override def dataType: DataTypeEnum = child.dataType
  override def toString: String = String.valueOf(child) + " AS \"" + name + "\""
}
