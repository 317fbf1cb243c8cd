/*
 * Pattern comparison printed with "LIKE"; withLeft and withRight copy it with one side replaced,
 * and create rebuilds it from both operands.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Like(left: Expression, right: Expression) extends BinaryComparison("LIKE") {
  override def withLeft(newLeft: Expression): BinaryComparison = this.copy(left = newLeft)

  override def withRight(newRight: Expression): BinaryComparison = this.copy(right = newRight)

  override protected def create(l: Expression, r: Expression): BinaryExpression = Like(l, r)
}
