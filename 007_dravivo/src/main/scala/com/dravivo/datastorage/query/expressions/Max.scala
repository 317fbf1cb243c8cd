/*
 * Represents a MAX aggregate over one child expression, optionally distinct, with no dataType
 * override.
 */
package com.dravivo.datastorage.query.expressions;

import com.dravivo.datastorage.oqltree.expressions._

case class Max(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("MAX", distinct) {
  /**
   * Both rebuild methods keep the distinct flag when swapping the child.
   */
  override def copyAggregateExpr(c: Expression): AggregateExpr = copy(child = c, distinct = distinct)
  override protected def create(c: Expression): UnaryExpression = Max(c, distinct)
}
