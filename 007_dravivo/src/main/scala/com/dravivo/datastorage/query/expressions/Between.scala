/*
 * Range test of value against begin and end as a predicate node, printed as "value BETWEEN begin
 * AND end".
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.oqltree.trees._

case class Between(value: Expression, begin: Expression, end: Expression) extends Expression with Predicate {
  override def children: Seq[Expression] = Seq(value, begin, end)
  override def toString = s"$value BETWEEN $begin AND $end"

  /**
   * Runs value, begin and end through the same rule, in that order, and builds a new Between so
   * each operand keeps its position.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val v = Transformer.transformNode(value, rule)
    val b = Transformer.transformNode(begin, rule)
    val e = Transformer.transformNode(end, rule)
    Between(v, b, e)
  }

  /**
   * Same as the rule form, but hands context and contextOp to each operand's transformation.
   */
  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    val v = Transformer.transformNode(value, context, contextOp, rule)
    val b = Transformer.transformNode(begin, context, contextOp, rule)
    val e = Transformer.transformNode(end, context, contextOp, rule)
    Between(v, b, e)
  }
}
