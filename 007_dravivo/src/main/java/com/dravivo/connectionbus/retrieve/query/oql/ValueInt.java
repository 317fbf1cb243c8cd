/*
 * Integer literal stored as a long. It reports the Long type when primitiveType is null, and
 * compares and hashes by the value together with Value's alias and operator.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class ValueInt extends Value
{
	private long value;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueInt()
	{
	}

	public ValueInt(long value)
	{
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

	public ValueInt setValue(long value)
	{
		this.value = value;
		return this;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Long.hashCode combines the high and low 32 bits (value ^ value >>> 32), so 1L
		// contributes 1 and -1L contributes 0.
		result = 31 * result + Long.hashCode(value);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (super.equals(obj))
		{
			final ValueInt other = (ValueInt) obj;
			// Both longs are autoboxed, so equal numeric values compare true.
			return Objects.equals(getValue(), other.getValue());
		}

		return false;
	}

	@Override
	public void toString(StringBuilder builder) 
	{
		builder.append(getValue());
	}

	@Override
	public String toValueString()
	{
		return String.valueOf(getValue());
	}

	@Override
	public ValueInt clone()
	{
		ValueInt clone = new ValueInt();
		clone.value = value;
		copyTo(clone);
		return clone;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() 
	{
		// Falls back to Long when primitiveType is null.
		return primitiveType == null ? IMetaPrimitive.PrimitiveType.Long : primitiveType;
	}

}
