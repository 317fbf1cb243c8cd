/*
 * Represents a SUM aggregate over one child expression, optionally distinct, with no dataType
 * override.
 */
package com.dravivo.datastorage.query.expressions;

import com.dravivo.datastorage.oqltree.expressions._

case class Sum(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("SUM", distinct) {
  /**
   * Both rebuild methods keep the distinct flag when swapping the child.
   */
  override def copyAggregateExpr(c: Expression): AggregateExpr = copy(child = c, distinct = distinct)
  override protected def create(c: Expression): UnaryExpression = Sum(c, distinct)
}
