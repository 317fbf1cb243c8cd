/*
 * Wraps a Select as a relation with an optional alias; transformations rewrite only the inner
 * select and rebuild the Subquery with the same alias.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule, transformNode}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.plans.{Relation, Select}

/**
  * A select used as a relation, optionally aliased.
  */
case class Subquery(select: Select, alias: Option[String]) extends TreeNode with Relation {
  override def toString: String = q"($select)[ AS `$alias]"

  /**
   * The select is the only child, so tree walks reach it but never the alias.
   */
  override def children: Seq[TreeNode] = select :: Nil

  override def mapChildren(rule: Rule): TreeNode = {
    val s = transformNode(select, rule)
    Subquery(s, alias)
  }

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val s = transformNode(select, context, contextOp, rule)
    Subquery(s, alias)
  }
}

object Subquery {
  def apply(select: Select): Subquery = new Subquery(select, None)
  /**
   * These overloads save callers from wrapping the alias in an Option themselves.
   */
  def apply(select: Select, alias: String): Subquery = new Subquery(select, Some(alias))
}
