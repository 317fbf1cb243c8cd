/*
 * Unary EXISTS predicate over a subquery expression; create rebuilds it around a new subquery.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types._

case class Exists(subquery: Expression) extends UnaryExpression
  with UnaryPredicate {
  /**
   * Exposes subquery as child so that generic unary code reads and replaces it.
   */
  override def child = subquery

  override def toString = q"EXISTS ?($subquery)"

  override protected def create(c: Expression): UnaryExpression = Exists(c)
}
