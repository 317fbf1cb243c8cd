/*
 * Unary predicate printed as "child IS NOT NULL"; create rebuilds it around a replacement child.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class IsNotNull(child: Expression) extends UnaryExpression
  with UnaryPredicate {
  override def toString = s"$child IS NOT NULL"

  override protected def create(c: Expression): UnaryExpression = IsNotNull(c)
}
