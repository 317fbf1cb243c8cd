/*
 * Membership test of one value against an explicit list of expressions, as a predicate node.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.oqltree.trees._
import com.dravivo.datastorage.oqltree.types._

case class In(value: Expression, list: List[Expression]) extends Expression with Predicate {
  /**
   * The value comes first, then the list elements in order; the constructor does not reject an
   * empty list.
   */
  override def children: Seq[Expression] = Seq(value) ++ list
  override def toString = q"$value IN (,${list})"

  /**
   * Transforms the value, then each list element through transformSeq, and builds a new In from
   * the results.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val v = Transformer.transformNode(value, rule)
    val l = Transformer.transformSeq(list, rule)
    In(v, l)
  }

  /**
   * Same steps as the rule form, with context and contextOp passed along to each transformation.
   */
  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    val v = Transformer.transformNode(value, context, contextOp, rule)
    val l = Transformer.transformSeq(list, context, contextOp, rule)
    In(v, l)
  }
}
