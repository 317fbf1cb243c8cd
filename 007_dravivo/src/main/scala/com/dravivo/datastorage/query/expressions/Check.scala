/*
 * Wraps one child expression as a unary predicate printed inside parentheses; create rebuilds it
 * around a new child.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class Check(child: Expression) extends UnaryExpression
  with UnaryPredicate {
  override def toString = s"($child)"

  override protected def create(c: Expression): UnaryExpression = Check(c)
}
