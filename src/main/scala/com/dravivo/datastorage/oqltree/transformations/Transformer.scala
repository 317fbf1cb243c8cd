package com.dravivo.datastorage.oqltree.transformations

import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
 * Rewrites of query trees. A rule is tried on a node first; the children of the resulting node are
 * then rewritten the same way (top down). A node that no rule changes stays the same instance.
 */
object Transformer {

  type Rule = PartialFunction[TreeNode, TreeNode]

  /** A rule that also gets the context of the node. */
  type ContextRule[A] = PartialFunction[(TreeNode, A), TreeNode]

  /** Gives the context of the children of a node from the context of the node and the node. */
  type ContextOp[A] = (A, TreeNode) => A

  def transformNode[T <: TreeNode](node: T, rule: Rule): T = {
    val afterRule = rule.applyOrElse(node, (n: TreeNode) => n)
    afterRule.mapChildren(rule).asInstanceOf[T]
  }

  def transformNode[T <: TreeNode, A](node: T, context: A, contextOp: ContextOp[A], rule: ContextRule[A]): T = {
    val afterRule = rule.applyOrElse((node, context), (nc: (TreeNode, A)) => nc._1)
    afterRule.mapChildren(contextOp(context, afterRule), contextOp, rule).asInstanceOf[T]
  }

  def transformSeq[T <: TreeNode](nodes: List[T], rule: Rule): List[T] =
    mapKeepingInstance(nodes)(transformNode(_, rule))

  def transformSeq[T <: TreeNode](nodes: Seq[T], rule: Rule): Seq[T] =
    mapKeepingInstance(nodes.toList)(transformNode(_, rule))

  def transformSeq[T <: TreeNode, A](nodes: List[T], context: A, contextOp: ContextOp[A], rule: ContextRule[A]): List[T] =
    mapKeepingInstance(nodes)(transformNode(_, context, contextOp, rule))

  def transformSeq[T <: TreeNode, A](nodes: Seq[T], context: A, contextOp: ContextOp[A], rule: ContextRule[A]): Seq[T] =
    mapKeepingInstance(nodes.toList)(transformNode(_, context, contextOp, rule))

  /** Curried form: `transformSeq(nodes, context)(contextOp)(rule)`. */
  def transformSeq[T <: TreeNode, A](nodes: List[T], context: A): ContextOp[A] => ContextRule[A] => List[T] =
    contextOp => rule => transformSeq(nodes, context, contextOp, rule)

  def transformOption[T <: TreeNode](node: Option[T], rule: Rule): Option[T] =
    node.map(transformNode(_, rule))

  def transformOption[T <: TreeNode, A](node: Option[T], context: A, contextOp: ContextOp[A], rule: ContextRule[A]): Option[T] =
    node.map(transformNode(_, context, contextOp, rule))

  private def mapKeepingInstance[T](nodes: List[T])(f: T => T): List[T] = {
    val mapped = nodes.map(f)
    if (mapped.corresponds(nodes)(_.asInstanceOf[AnyRef] eq _.asInstanceOf[AnyRef])) nodes else mapped
  }
}

/**
 * The transformations offered on a node; see TreeNode.
 */
final class Transformation[T <: TreeNode](node: T) {

  def apply(): Transformation[T] = this

  /** Applies the rule top down to the node and all its descendants. */
  def apply(rule: PartialFunction[TreeNode, TreeNode]): T = Transformer.transformNode(node, rule)

  /** The same as apply: `node.transform down { case ... }`. */
  def down(rule: PartialFunction[TreeNode, TreeNode]): T = apply(rule)

  /**
   * Applies the rule top down; the rule gets each node together with its ancestors, nearest first
   * (see TransformerContext for extractors on it).
   */
  def withContext(rule: PartialFunction[(TreeNode, List[TreeNode]), TreeNode]): T =
    Transformer.transformNode[T, List[TreeNode]](node, Nil, (context, parent) => parent :: context, rule)
}
