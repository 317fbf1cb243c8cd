package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

/**
 * Negation of one child expression. The result keeps the child's data type.
 */
case class UnaryMinus(child: Expression) extends UnaryExpr("-") {

  override def dataType = child.dataType

  /**
   * Parentheses are added around the child, so the printed form keeps the child's grouping.
   */
  override def toString = s"-(" + child + ")"

  /**
   * Rebuilds around a replacement child and keeps the node a UnaryMinus.
   */
  override protected def create(c: Expression): UnaryExpression = UnaryMinus(c)
}
