/*
 * Expression node taking the first non-null child, typed after the first child.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class Coalesce(children: Seq[Expression]) extends Expression {
  /**
   * Needs at least one child, since head fails on an empty sequence.
   */
  override def dataType: DataTypeEnum = children.head.dataType
  override def toString: String = s"COALESCE(${children.mkString(", ")})"
}
