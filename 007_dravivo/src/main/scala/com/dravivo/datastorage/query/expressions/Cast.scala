/*
 * Wraps one child in a CAST node whose data type is the given target type rather than the child's.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.DataType

case class Cast(child: Expression, dataType: DataType) extends UnaryExpression {
	override def toString(): String = s"CAST($child AS $dataType)"

	/**
	 * A rebuilt node keeps the same target type, so only the child changes.
	 */
	protected override def create(c: Expression): UnaryExpression = Cast(c, dataType)
}
