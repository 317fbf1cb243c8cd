/*
 * Wraps one child expression in an AUTONUMBER node, which takes its data type straight from that
 * child.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.DataType

case class AutoNumber(child: Expression) extends UnaryExpression {
	override def dataType: DataType = child.dataType

	override def toString(): String = q"AUTONUMBER($child)"

	/**
	 * Called when a tree rewrite changes the child, so the node is rebuilt around the new child.
	 */
	override protected def create(c: Expression): UnaryExpression = AutoNumber(c)
}
