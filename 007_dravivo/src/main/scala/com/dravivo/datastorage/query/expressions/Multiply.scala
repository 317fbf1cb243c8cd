/*
 * Multiplication node: passes "*" to BinaryArithmetic, and create rebuilds a Multiply from two new
 * children.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Multiply(left: Expression, right: Expression) extends BinaryArithmetic("*") {
  protected override def create(l: Expression, r: Expression): BinaryExpression = Multiply(l, r)
}
