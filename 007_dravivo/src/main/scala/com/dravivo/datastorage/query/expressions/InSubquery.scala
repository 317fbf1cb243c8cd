/*
 * Binary predicate testing child against a subquery; left and right alias child and subquery so
 * that generic binary code can rewrite them through create.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types._

case class InSubquery(child: Expression, subquery: Expression) extends BinaryExpression
  with Predicate {
  override def left = child
  override def right = subquery

  override def toString = q"$child IN ?($subquery)"

  override protected def create(l: Expression, r: Expression): BinaryExpression = InSubquery(l, r)
}
