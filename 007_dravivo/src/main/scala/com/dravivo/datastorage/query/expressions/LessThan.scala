/*
 * Strict less-than comparison printed with "<"; withLeft and withRight copy it with one side
 * changed, and create rebuilds it from both sides.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class LessThan(left: Expression, right: Expression) extends BinaryComparison("<") {
  override def withLeft(newLeft: Expression): BinaryComparison = this.copy(left = newLeft)

  override def withRight(newRight: Expression): BinaryComparison = this.copy(right = newRight)

  override protected def create(l: Expression, r: Expression): BinaryExpression = LessThan(l, r)
}
