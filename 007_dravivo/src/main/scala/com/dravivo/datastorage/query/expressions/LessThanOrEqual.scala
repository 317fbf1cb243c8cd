/*
 * Less-or-equal comparison printed with "<="; withLeft and withRight return copies with one
 * operand replaced, and create builds a new instance.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class LessThanOrEqual(left: Expression, right: Expression) extends BinaryComparison("<=") {
  override def withLeft(newLeft: Expression): BinaryComparison = this.copy(left = newLeft)

  override def withRight(newRight: Expression): BinaryComparison = this.copy(right = newRight)

  override protected def create(l: Expression, r: Expression): BinaryExpression = LessThanOrEqual(l, r)
}
