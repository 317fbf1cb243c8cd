/*
 * Models a CASE expression with an optional switch operand, a sequence of When branches and an
 * optional ELSE value, and rebuilds itself when a transformation rewrites its parts.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.oqltree.trees._
import com.dravivo.datastorage.oqltree.types._

case class Case(switch: Option[Expression], whens: Seq[When], elseValue: Option[Expression]) extends Expression {
  /**
   * The whens come first, then the switch and the else value when present, which is not
   * constructor order; any code that reads children by position sees this order.
   */
  override def children = whens ++ switch.toSeq ++ elseValue.toSeq
  /**
   * Takes the type from the first branch's result, so whens must be non-empty, because head on an
   * empty Seq throws.
   */
  override def dataType = whens.head.thenDo.dataType

  override def toString = q"CASE[ $switch] ${whens}[ ELSE $elseValue] END"

  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val s = Transformer.transformOption(switch, rule)
    val w = Transformer.transformSeq(whens, rule)
    val e = Transformer.transformOption(elseValue, rule)
    Case(s, w, e)
  }

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    val s = Transformer.transformOption(switch, context, contextOp, rule)
    val w = Transformer.transformSeq(whens, context, contextOp, rule)
    val e = Transformer.transformOption(elseValue, context, contextOp, rule)
    Case(s, w, e)
  }
}
