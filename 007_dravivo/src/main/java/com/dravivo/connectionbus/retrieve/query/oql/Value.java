/*
 * Base class for literal operands of where terms. It holds the alias and optional operator shared
 * by every literal kind. toString frames the subclass's rendering with the operator prefix and the
 * " AS alias" suffix, while toValueString gives just the value. Subclasses clone by creating a
 * fresh instance, setting their value and calling copyTo, which carries over the alias, operator
 * and sort flag.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.Set;
import java.util.UUID;

/**
 * The value that fits into the where term. 
 */
public abstract class Value extends SelectColumnBase implements Cloneable
{

	private String alias;
	private OperatorType operatorType;

	@Override
	public abstract Value clone();

	@Override
	public String getAlias()
	{
		return alias;
	}

	@Override
	public Value setAlias(String alias)
	{
		this.alias = alias;
		return this;
	}

	@Override
	public String getUniqueName()
	{
		return getAlias();
	}

	public abstract String toValueString();

	/**
	 * Subclasses append only their value here; toString adds the operator and alias around it.
	 */
	protected abstract void toString(StringBuilder builder);

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if (operatorType != null)
		{
			builder.append(operatorType.toString());
			builder.append(' ');
		}
		toString(builder);
		if (getAlias() != null)
		{
			builder.append(" AS ");
			builder.append(getAlias());
		}
		return builder.toString();
	}

	/**
	 * Copies from this object into clone, by having clone pull the values through copyValuesFrom.
	 * In copyValuesFrom, the parameter named clone is the source being read.
	 */
	protected void copyTo(Value clone)
	{
		clone.copyValuesFrom(this);
	}

	protected Value copyValuesFrom(Value clone)
	{
		this.alias = clone.alias;
		this.operatorType = clone.operatorType;
		this.setSortColumn(clone.isSortColumn());
		return this;
	}

	/**
	 * Covers only the alias and operator. ValueDate and ValueInt fold their value in on top of
	 * super.hashCode().
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because of the class check, a ValueInt never equals a ValueFloat, and subclasses can
		// cast safely once super.equals returns true.
		if (getClass() != obj.getClass())
			return false;
		Value other = (Value) obj;
		if (alias == null)
		{
			if (other.alias != null)
				return false;
		}
		else if (!alias.equals(other.alias))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	public OperatorType getOperatorType()
	{
		return operatorType;
	}

	public Value setOperatorType(OperatorType operatorType)
	{
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public Set<UUID> getSecurityColumnIds()
	{
		// Returns the shared EMPTY_SET constant rather than null. A literal therefore never makes
		// a containing clause's merged security set null.
		return EMPTY_SET;
	}

}
