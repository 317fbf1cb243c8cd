/*
 * Represents a COUNT aggregate over one child expression, optionally distinct, in the query
 * expression tree.
 */
package com.dravivo.datastorage.query.expressions;

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types._

case class Count(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("COUNT", distinct) {
  /**
   * The declared type is Long whatever the child's type is.
   */
  override def dataType: DataType = DataTypes.Long
  override def copyAggregateExpr(c: Expression): AggregateExpr = copy(child = c, distinct = distinct)
  override protected def create(c: Expression): UnaryExpression = Count(c, distinct)
}
