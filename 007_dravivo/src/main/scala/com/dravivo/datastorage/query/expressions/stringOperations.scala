package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
  * Gives a substring of an expression.
  *
  * @param child         the expression to take a part of.
  * @param startPosition the expression that gives the start of the substring.
  * @param length        the expression that gives the length of the substring.
  */
case class Substring(child: Expression, startPosition: Expression, length: Option[Expression]) extends Expression {
  /**
   * Gives two children, or three when a length is present, always in the order child, start,
   * length.
   */
  override def children: Seq[Expression] = Seq(child, startPosition) ++ length.toSeq

  override def dataType: DataType = DataTypes.String()

  override def toString: String = q"SUBSTRING($child FROM $startPosition[ FOR $length])"

  /**
   * Each child is transformed separately, and an absent length stays absent, so the rebuilt node
   * keeps the same shape.
   */
  override def mapChildren(rule: Rule): TreeNode = {
    val c = Transformer.transformNode(child, rule)
    val s = Transformer.transformNode(startPosition, rule)
    val l = Transformer.transformOption(length, rule)

    Substring(c, s, l)
  }

  /**
   * Same as above, with the context passed to each child's transform.
   */
  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val c = Transformer.transformNode(child, context, contextOp, rule)
    val s = Transformer.transformNode(startPosition, context, contextOp, rule)
    val l = Transformer.transformOption(length, context, contextOp, rule)

    Substring(c, s, l)
  }
}

/**
  * Gives the length of the text value.
  *
  * @param child The Text value.
  */
case class Length(child: Expression) extends UnaryExpr("LENGTH") {
  /**
   * The result is a Long, unlike Substring, which gives a String.
   */
  override def dataType: DataType = DataTypes.Long

  override protected def create(c: Expression): UnaryExpression = Length(c)
}
