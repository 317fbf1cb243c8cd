/*
 * Represents COALESCE over a list of child expressions. Each transformation returns a fresh
 * Coalesce built from the rewritten children.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextRule, Rule, ContextOp, transformSeq}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType

case class Coalesce(childs: List[Expression]) extends Expression {
	override def children: Seq[Expression] = childs

	/**
	 * Only the first child sets the type, and head throws if the list is empty.
	 */
	override def dataType: DataType = childs.head.dataType

	override def toString(): String = q"COALESCE(,$childs)"

	override def mapChildren(rule: Rule): TreeNode = {
		val cs: List[Expression] = transformSeq(childs, rule)
		Coalesce(cs)
	}

	/**
	 * Passes the context and contextOp to transformSeq along with the rule, then wraps the
	 * returned list.
	 */
	override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
		val cs: List[Expression] = transformSeq(childs, context)(contextOp)(rule)
		Coalesce(cs)
	}
}
