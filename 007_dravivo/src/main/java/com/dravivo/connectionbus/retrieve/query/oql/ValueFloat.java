/*
 * Floating-point literal stored as a double. After Value's alias and operator checks, equality
 * uses a tolerance, and the reported type falls back to Float when primitiveType is null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

public class ValueFloat extends Value
{
	private double value;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueFloat()
	{
	}

	public ValueFloat(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public ValueFloat setValue(double value)
	{
		this.value = value;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			final ValueFloat other = (ValueFloat) obj;
			// Values closer than 1e-9 count as equal. For example, 0.1+0.2 and 0.3 differ by about
			// 5.6e-17 and match, while 1.0 and 1.000000002 differ by 2e-9 and do not.
			return Math.abs(getValue() - other.getValue()) < 0.000000001;
		}

		return false;
	}

	@Override
	public void toString(StringBuilder builder) {
		builder.append(getValue());
	}

	@Override
	public String toValueString() {
		return String.valueOf(getValue());
	}

	@Override
	public ValueFloat clone() {
		ValueFloat clone = new ValueFloat();
		clone.value = value;
		copyTo(clone);
		return clone;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Falls back to Float when primitiveType is null.
		return primitiveType == null ? IMetaPrimitive.PrimitiveType.Float : primitiveType;
	}
}
