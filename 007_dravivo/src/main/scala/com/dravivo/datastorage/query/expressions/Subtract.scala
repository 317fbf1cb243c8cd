/*
 * Subtraction node: passes "-" to BinaryArithmetic, and create rebuilds a Subtract from two new
 * children.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Subtract(left: Expression, right: Expression) extends BinaryArithmetic("-") {
  protected override def create(l: Expression, r: Expression): BinaryExpression = Subtract(l, r)
}
