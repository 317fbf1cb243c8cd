/*
 * Division node: passes "/" to BinaryArithmetic, and create rebuilds a Divide from two new
 * children.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Divide(left: Expression, right: Expression) extends BinaryArithmetic("/") {
  protected override def create(l: Expression, r: Expression): BinaryExpression = Divide(l, r)
}
