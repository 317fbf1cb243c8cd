/*
 * Inequality comparison printed with "!="; withLeft and withRight copy it with one side replaced,
 * and create builds a new UnequalTo from both sides.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class UnequalTo(left: Expression, right: Expression) extends BinaryComparison("!=") {
  override def withLeft(newLeft: Expression): BinaryComparison = this.copy(left = newLeft)

  override def withRight(newRight: Expression): BinaryComparison = this.copy(right = newRight)

  override protected def create(l: Expression, r: Expression): BinaryExpression = UnequalTo(l, r)
}
