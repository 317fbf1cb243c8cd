/*
 * Date literal operand. It holds a java.util.Date, reports the DateTime type, and compares, hashes
 * and renders by that date, on top of Value's alias and operator.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class ValueDate extends Value
{
	private Date value;

	public ValueDate()
	{
	}

	public ValueDate(Calendar value)
	{
		// Only the Calendar's instant is kept. A null Calendar throws NullPointerException here.
		this.value = value.getTime();
	}

	public ValueDate(Date value)
	{
		this.value = value;
	}

	public Date getValue()
	{
		return value;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (super.equals(obj))
		{
			final ValueDate other = (ValueDate) obj;
			// Objects.equals makes two null dates compare equal.
			return Objects.equals(getValue(), other.getValue());
		}

		return false;
	}

	@Override
	public void toString(StringBuilder builder)
	{
		// StringBuilder.append(Object) writes "null" for a missing date and otherwise uses
		// Date.toString.
		builder.append(getValue());
	}

	@Override
	public String toValueString()
	{
		return String.valueOf(getValue());
	}

	@Override
	public ValueDate clone()
	{
		ValueDate clone = new ValueDate();
		// The clone shares the same Date object; it does not hold a copy.
		clone.value = value;
		copyTo(clone);
		return clone;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		return IMetaPrimitive.PrimitiveType.DateTime;
	}
}
