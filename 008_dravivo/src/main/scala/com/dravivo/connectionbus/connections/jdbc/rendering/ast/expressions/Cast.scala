/*
 * Expression node casting a child to a target type; its text shows the dataType enum, not sqlType.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType

case class Cast(child: Expression, sqlType: String, dataType: IDataType.DataTypeEnum) extends Expression {
  override def toString: String = s"CAST($child AS $dataType)"
}
