package com.dravivo.datastorage.oqltree.trees

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.transformations.{Transformation, Transformer}
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}

import scala.collection.mutable.ListBuffer

/**
 * A node of the OQL query tree (plans and expressions).
 *
 * By default the children of a node are its constructor parameters that are tree nodes, or
 * Options or Seqs of tree nodes, in parameter order; mapChildren rebuilds the node through its
 * constructor when a child changed. Nodes with another shape override both.
 */
trait TreeNode extends OqlWriter {

  def children: Seq[TreeNode] = productChildren

  /** Returns this node with `rule` applied (top down) to each child's subtree. */
  def mapChildren(rule: Rule): TreeNode =
    mapProductElements(child => Transformer.transformNode(child, rule))

  /** Returns this node with `rule` applied (top down) to each child's subtree; `context` is the
    * context the children are visited in. */
  def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    mapProductElements(child => Transformer.transformNode(child, context, contextOp, rule))

  /** Visits this node and then its descendants, depth first, in child order. */
  def foreach(f: TreeNode => Unit): Unit = {
    f(this)
    children.foreach(_.foreach(f))
  }

  def collect[B](pf: PartialFunction[TreeNode, B]): List[B] = {
    val result = ListBuffer.empty[B]
    foreach(node => if (pf.isDefinedAt(node)) result += pf(node))
    result.toList
  }

  def collectFirst[B](pf: PartialFunction[TreeNode, B]): Option[B] = {
    if (pf.isDefinedAt(this)) Some(pf(this))
    else {
      val it = children.iterator
      var found: Option[B] = None
      while (found.isEmpty && it.hasNext) found = it.next().collectFirst(pf)
      found
    }
  }

  def find(p: TreeNode => Boolean): Option[TreeNode] = collectFirst { case n if p(n) => n }

  def exists(p: TreeNode => Boolean): Boolean = find(p).isDefined

  def forall(p: TreeNode => Boolean): Boolean = !exists(n => !p(n))

  private def productChildren: Seq[TreeNode] = this match {
    case product: Product =>
      product.productIterator.flatMap {
        case node: TreeNode => Seq(node)
        case Some(node: TreeNode) => Seq(node)
        case seq: Iterable[_] => seq.collect { case node: TreeNode => node }
        case _ => Nil
      }.toList
    case _ => Nil
  }

  /**
   * Rebuilds this node through its constructor with `f` applied to the child nodes among its
   * constructor parameters. Returns this node when no child changed.
   */
  protected def mapProductElements(f: TreeNode => TreeNode): TreeNode = this match {
    case product: Product if product.productArity > 0 =>
      var changed = false
      def map(node: TreeNode): TreeNode = {
        val newNode = f(node)
        if (!(newNode eq node)) changed = true
        newNode
      }
      val newArgs: Array[AnyRef] = product.productIterator.map {
        case node: TreeNode => map(node)
        case Some(node: TreeNode) => Some(map(node))
        case seq: scala.collection.immutable.Seq[_] if seq.exists(_.isInstanceOf[TreeNode]) =>
          seq.map {
            case node: TreeNode => map(node)
            case other => other
          }
        case other => other
      }.map(_.asInstanceOf[AnyRef]).toArray
      if (changed) makeCopy(newArgs) else this
    case _ => this
  }

  /** Creates a node of this class from the given constructor arguments. */
  protected def makeCopy(newArgs: Array[AnyRef]): TreeNode = {
    def boxed(c: Class[_]): Class[_] =
      if (!c.isPrimitive) c
      else java.lang.reflect.Array.newInstance(c, 0).asInstanceOf[Array[_]] match {
        case _: Array[Int] => classOf[java.lang.Integer]
        case _: Array[Long] => classOf[java.lang.Long]
        case _: Array[Boolean] => classOf[java.lang.Boolean]
        case _: Array[Double] => classOf[java.lang.Double]
        case _: Array[Float] => classOf[java.lang.Float]
        case _: Array[Short] => classOf[java.lang.Short]
        case _: Array[Byte] => classOf[java.lang.Byte]
        case _ => classOf[java.lang.Character]
      }
    val constructor = getClass.getConstructors
      .find(c => c.getParameterCount == newArgs.length &&
        c.getParameterTypes.zip(newArgs).forall { case (t, arg) => arg == null || boxed(t).isInstance(arg) })
      .getOrElse(throw new IllegalStateException(
        s"${getClass.getName} has no constructor taking ${newArgs.length} arguments; it must override mapChildren"))
    constructor.newInstance(newArgs: _*).asInstanceOf[TreeNode]
  }
}

object TreeNode {

  /** Gives every node `transform`, whose result has the static type of the node it is called on:
    * `node transform { case ... }`, `node.transform() { case ... }`,
    * `node.transform.withContext { case In(n, context) ... }`. */
  implicit class TreeNodeTransformations[T <: TreeNode](private val node: T) extends AnyVal {
    def transform: Transformation[T] = new Transformation(node)
  }
}
