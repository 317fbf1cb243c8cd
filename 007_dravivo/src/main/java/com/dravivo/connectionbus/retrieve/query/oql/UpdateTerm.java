/*
 * One assignment of an UPDATE statement: the location to write paired with the value to assign.
 * The one-argument constructor fills the value with the ValueUnknown instance so it can be set
 * later through setValue. Cloning deep-copies each part that is present.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class UpdateTerm implements Cloneable
{
	private SelectorLocation location;
	private SelectColumn value;
	

	/**
	 * Used by clone, which fills the fields itself so that null parts stay null in the copy.
	 */
	private UpdateTerm()
	{
	}

	public UpdateTerm(SelectorLocation location)
	{
		this.location = location;
		// A non-null value from the start, so toString renders this term even before setValue is
		// called.
		this.value = ValueUnknown.getInstance();
	}

	public UpdateTerm(SelectorLocation location, SelectColumn value)
	{
		this.location = location;
		this.value = value;
	}

	@Override
	public UpdateTerm clone()
	{
		UpdateTerm clone = new UpdateTerm();
		if (location != null)
		{
			clone.location = location.clone();
		}
		if (value != null)
		{
			clone.value = value.clone();
		}
		return clone;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpdateTerm other = (UpdateTerm) obj;
		if (location == null)
		{
			if (other.location != null)
				return false;
		}
		else if (!location.equals(other.location))
			return false;
		if (value == null)
		{
			if (other.value != null)
				return false;
		}
		else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Renders "location = value" only when both parts are set; otherwise the result is an
		// empty string.
		if (location != null && value != null)
		{
			builder.append(location);
			builder.append(" = ");
			builder.append(value);
		}
		return builder.toString();
	}

	public SelectorLocation getLocation()
	{
		return location;
	}

	public SelectColumn getValue()
	{
		return value;
	}

	public UpdateTerm setValue(SelectColumn value)
	{
		this.value = value;
		return this;
	}

}
