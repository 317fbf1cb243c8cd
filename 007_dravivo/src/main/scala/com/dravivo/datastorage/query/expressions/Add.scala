/*
 * Addition node: passes "+" to BinaryArithmetic, and create rebuilds an Add from two new children.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Add(left: Expression, right: Expression) extends BinaryArithmetic("+") {
  protected override def create(l: Expression, r: Expression): BinaryExpression = Add(l, r)
}
