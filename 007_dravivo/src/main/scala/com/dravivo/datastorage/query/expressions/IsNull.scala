/*
 * Unary predicate printed as "child IS NULL"; create wraps a replacement child in a new IsNull.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class IsNull(child: Expression) extends UnaryExpression
  with UnaryPredicate {
  override def toString = s"$child IS NULL"

  override protected def create(c: Expression): UnaryExpression = IsNull(c)
}
