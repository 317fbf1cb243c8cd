/*
 * Expression node extracting one date part from a child, always typed Integer.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class DatePart(datePartType: DatePartType, child: Expression, timeZoneId: String) extends Expression {
  override def dataType: DataTypeEnum = DataTypeEnum.Integer
  /**
   * timeZoneId is left out of this text.
   */
  override def toString: String = s"DATEPART($datePartType, $child)"
}
