/*
 * Wraps a java.math.BigDecimal as an OQL value of Decimal primitive type, adding value comparison,
 * rendering, cloning and hashing to the base Value behaviour.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

class ValueDecimal(var value: java.math.BigDecimal) extends Value {
	override def equals(that: Any): Boolean = super.equals(that) && this.value == that.asInstanceOf[ValueDecimal].value

	override def toString(s: java.lang.StringBuilder) {
		s append value
	}

	override def toValueString(): String = String.valueOf(value)

	/**
	 * The clone shares the same BigDecimal reference, which is immutable.
	 */
	override def clone(): ValueDecimal =
		(new ValueDecimal(value)).copyValuesFrom(this).asInstanceOf[ValueDecimal]

  	override def getPrimitiveType(): IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.Decimal

	override def hashCode(): Int = {
		// Option(value) turns a null value into None, so hashing never throws on it, and the fold
		// works out to 31 * superHash + valueHash.
		val state = Seq(Some(super.hashCode()), Option(value))
		state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
	}
}
