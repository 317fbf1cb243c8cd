package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType

/** An expression of a query: it gives a value of its data type. */
trait Expression extends TreeNode {
  def dataType: DataType
}

/** An expression without children. */
trait LeafExpression extends Expression {
  override def children: Seq[TreeNode] = Nil

  override def mapChildren(rule: Rule): TreeNode = this

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = this
}

/** An expression with one child; `create` rebuilds it around another child. */
trait UnaryExpression extends Expression {
  def child: Expression

  protected def create(c: Expression): UnaryExpression

  override def children: Seq[Expression] = Seq(child)

  override def mapChildren(rule: Rule): TreeNode = {
    val c = Transformer.transformNode(child, rule)
    if (c eq child) this else create(c)
  }

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val c = Transformer.transformNode(child, context, contextOp, rule)
    if (c eq child) this else create(c)
  }
}

/** An expression with a left and a right operand; `create` rebuilds it around other operands. */
trait BinaryExpression extends Expression {
  def left: Expression

  def right: Expression

  protected def create(l: Expression, r: Expression): BinaryExpression

  override def children: Seq[Expression] = Seq(left, right)

  override def mapChildren(rule: Rule): TreeNode = {
    val l = Transformer.transformNode(left, rule)
    val r = Transformer.transformNode(right, rule)
    if ((l eq left) && (r eq right)) this else create(l, r)
  }

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val l = Transformer.transformNode(left, context, contextOp, rule)
    val r = Transformer.transformNode(right, context, contextOp, rule)
    if ((l eq left) && (r eq right)) this else create(l, r)
  }
}

/** An expression that has a name (a column of a result). */
trait NamedExpression extends Expression {
  def name: String
}

/** A reference to an attribute (a column); `name` is its name as written in the query. */
trait Attribute extends LeafExpression with NamedExpression

/** An expression that gets a name in the result. */
abstract class Alias(child: Expression, name: String) extends UnaryExpression with NamedExpression
