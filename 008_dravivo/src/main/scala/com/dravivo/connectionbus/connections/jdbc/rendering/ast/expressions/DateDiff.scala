/*
 * Expression node counting date-part units between start and end, always typed Integer.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class DateDiff(datePartType: DatePartType, start: Expression, end: Expression, timeZoneId: String)
    extends Expression {
  override def dataType: DataTypeEnum = DataTypeEnum.Integer
  /**
   * timeZoneId is not printed, so nodes differing only by zone read alike.
   */
  override def toString: String = s"DATEDIFF($datePartType, $start, $end)"
}
