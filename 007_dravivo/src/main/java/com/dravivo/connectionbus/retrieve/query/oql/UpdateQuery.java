/*
 * Models an OQL UPDATE statement: a fixed target location, an optional list of assignment terms
 * and an optional WHERE clause. Terms can be added one at a time, and the term list is created on
 * the first add. toString assembles "UPDATE location SET terms WHERE clause" and leaves out any
 * part that is absent. Cloning deep-copies each present part, and equality and hashing compare all
 * three.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

/**
 * An OQL UPDATE statement.
 */
public class UpdateQuery implements Cloneable
{

	/**
	 * Final, so the target cannot change after construction. clone copies it rather than sharing
	 * it.
	 */
	private final FromLocation location;
	private UpdateTerms updateTerms;
	private WhereClause whereClause;

	public UpdateQuery(FromLocation location)
	{
		this.location = location;
	}	

	public UpdateQuery(String entity)
	{
		this(new FromLocation(entity));
	}

	/**
	 * A query that never gets a term keeps updateTerms null, so toString leaves out " SET ".
	 */
	public UpdateQuery addUpdateTerm(UpdateTerm updateTerm)
	{
		UpdateTerms terms = getUpdateTerms();
		if (terms == null)
		{
			terms = new UpdateTerms();
			setUpdateTerms(terms);
		}
		terms.addTerm(updateTerm);
		return this;
	}

	public UpdateQuery addTerm(String property, SelectColumn value)
	{
		// Wraps the property name in a SelectorLocation and appends the resulting term after any
		// earlier ones.
		return addUpdateTerm(new UpdateTerm(new SelectorLocation(property), value));
	}

	@Override
	public UpdateQuery clone()
	{
		// Cloning needs a location to copy. A null location, which the FromLocation constructor
		// allows, throws instead of producing a clone.
		if (location == null)
		{
			throw new ConnectionBusRuntimeException("UpdateQuery does not contain from location");
		}
		UpdateQuery clone = new UpdateQuery(location.clone());
		if (updateTerms != null)
		{
			clone.updateTerms = updateTerms.clone();
		}
		if (whereClause != null)
		{
			clone.whereClause = whereClause.clone();
		}
		return clone;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((updateTerms == null) ? 0 : updateTerms.hashCode());
		result = prime * result + ((whereClause == null) ? 0 : whereClause.hashCode());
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
		UpdateQuery other = (UpdateQuery) obj;
		if (location == null)
		{
			if (other.location != null)
				return false;
		}
		else if (!location.equals(other.location))
			return false;
		if (updateTerms == null)
		{
			if (other.updateTerms != null)
				return false;
		}
		else if (!updateTerms.equals(other.updateTerms))
			return false;
		if (whereClause == null)
		{
			if (other.whereClause != null)
				return false;
		}
		else if (!whereClause.equals(other.whereClause))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ");
		// With only a location set, the output is "UPDATE " followed by the location's string.
		if (location != null)
		{
			builder.append(location);
		}
		if (updateTerms != null)
		{
			builder.append(" SET ");
			builder.append(updateTerms);
		}
		if (whereClause != null)
		{
			builder.append(" WHERE ");
			builder.append(whereClause);
		}
		return builder.toString();
	}

	public FromLocation getLocation()
	{
		return location;
	}

	public UpdateTerms getUpdateTerms()
	{
		return updateTerms;
	}

	public UpdateQuery setUpdateTerms(UpdateTerms updateTerms)
	{
		this.updateTerms = updateTerms;
		return this;
	}

	public WhereClause getWhereClause()
	{
		return whereClause;
	}

	public UpdateQuery setWhereClause(WhereClause whereClause)
	{
		this.whereClause = whereClause;
		return this;
	}

}
