/*
 * A leaf query parameter that carries a bound value and prints as a bare "?" placeholder.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.LeafExpression

case class AnonymousParameter(value: Any) extends LeafExpression with Parameter {
	override def toString(): String = "?"

	/**
	 * Uses the case-class copy, so a new parameter is returned and this one is left unchanged.
	 */
	override def copyValue(newValue: Any): ValueExpr = copy(newValue)
}
