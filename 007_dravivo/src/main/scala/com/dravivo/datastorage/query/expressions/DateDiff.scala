/*
 * Models the difference between a start and an end expression, measured in a given date part, as a
 * binary expression-tree node of integer type.
 */
package com.dravivo.datastorage.query.expressions

import java.util.TimeZone
import com.dravivo.datastorage.oqltree.expressions.{BinaryExpression, Expression}
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class DateDiff(datePartType: DatePartType, start: Expression, end: Expression, timeZone: Option[TimeZone]) extends BinaryExpression {
  override def left: Expression = start

  override def right: Expression = end

  override def dataType: DataType = DataTypes.Integer

  /**
   * The time zone ID is printed as a trailing argument only when one is set.
   */
  override def toString: String = "DATEDIFF(" + datePartType + ", " + start + ", " + end + timeZone.map(", " + _.getID).getOrElse("") + ")"

  /**
   * Rebuilds the node from new operands, carrying the date part and time zone over unchanged.
   */
  override protected def create(l: Expression, r: Expression): BinaryExpression = {
    DateDiff(datePartType, l, r, timeZone)
  }
}
