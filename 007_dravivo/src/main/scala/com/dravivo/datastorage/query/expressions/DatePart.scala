/*
 * Models taking one date part from a single child expression as a unary expression-tree node of
 * integer type, with an optional time zone.
 */
package com.dravivo.datastorage.query.expressions

import java.util.TimeZone
import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class DatePart(datePartType: DatePartType, child: Expression, timeZone: Option[TimeZone]) extends UnaryExpression {
  override def dataType: DataType = DataTypes.Integer

  /**
   * The zone ID is printed only when present, as in DATEDIFF.
   */
  override def toString: String = "DATEPART(" + datePartType + ", " + child + timeZone.map(", " + _.getID).getOrElse("") + ")"

  override protected def create(c: Expression): UnaryExpression = DatePart(datePartType, c, timeZone)
}
