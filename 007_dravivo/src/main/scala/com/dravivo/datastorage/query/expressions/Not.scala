/*
 * Negates one predicate. Unlike the unary wrappers here, it implements children and both
 * mapChildren forms itself rather than going through UnaryExpression.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.oqltree.trees._
import com.dravivo.datastorage.oqltree.types._

case class Not(child: Predicate) extends Expression with Predicate {
  override def children: Seq[Expression] = Seq(child)
  override def toString = q"NOT ?($child)"

  /**
   * Only child goes through the transformer, and the result is wrapped in a new Not; the context
   * form does the same with context and contextOp.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val c = Transformer.transformNode(child, rule)
    Not(c)
  }

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    val c = Transformer.transformNode(child, context, contextOp, rule)
    Not(c)
  }
}
