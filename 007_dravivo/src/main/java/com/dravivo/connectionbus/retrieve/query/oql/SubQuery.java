/*
 * Wraps a nested SelectQuery so it can act as a select column or a FROM element, with its own
 * alias and an optional operator. Rendering, equality and cloning all work from the three fields
 * query, alias and operatorType. The name comes from the inner query, while the unique name is the
 * alias. The type and security ids are derived from the inner query's select columns: a single
 * column supplies the primitive type, and security ids are merged across all columns, or null if
 * any column has none.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class SubQuery extends SelectColumnBase implements FromClauseElement, Cloneable
{
	/**
	 * The nested query. getName, clone, getPrimitiveType and getSecurityColumnIds all dereference
	 * it, so those calls need it to be non-null.
	 */
	private SelectQuery query;
	private String alias;
	private OperatorType operatorType;

	public SubQuery(SelectQuery query)
	{
		this.query = query;
	}

	public SelectQuery getQuery()
	{
		return query;
	}

	public SubQuery setQuery(SelectQuery query)
	{
		this.query = query;
		return this;
	}

	@Override
	public String getAlias()
	{
		return alias;
	}

	@Override
	public SubQuery setAlias(String alias)
	{
		this.alias = alias;
		return this;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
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
		SubQuery other = (SubQuery) obj;
		if (alias == null)
		{
			if (other.alias != null)
			{
				return false;
			}
		}
		else if (!alias.equals(other.alias))
		{
			return false;
		}
		if (operatorType != other.operatorType)
		{
			return false;
		}
		if (query == null)
		{
			if (other.query != null)
			{
				return false;
			}
		}
		else if (!query.equals(other.query))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Operator
		if (operatorType != null)
		{
			builder.append(operatorType.toString());
			builder.append(' ');
		}
		// SubQuery
		builder.append('(').append(getQuery()).append(')');
		// Alias
		if (getAlias() != null)
		{
			builder.append(" AS ").append(getAlias());
		}
		// Done
		return builder.toString();
	}

	@Override
	public SubQuery clone()
	{
		return clone(null, null);
	}

	/**
	 * The same source/target pair is passed to the inner query's clone, so references tied to
	 * source can be remapped into target. The no-argument clone passes null for both. The sort
	 * flag lives in the base class and is not set by the constructor, so it is copied explicitly.
	 */
	public SubQuery clone(SelectQuery source, SelectQuery target)
	{
		SubQuery subQuery = new SubQuery(query.clone(source, target));
		subQuery.alias = alias;
		subQuery.operatorType = operatorType;
		subQuery.setSortColumn(isSortColumn());
		return subQuery;
	}

	@Override
	public String getName()
	{
		return query.getName();
	}

	@Override
	public String getUniqueName()
	{
		return alias;
	}

	@Override
	public OperatorType getOperatorType()
	{
		return operatorType;
	}

	@Override
	public SubQuery setOperatorType(OperatorType operatorType)
	{
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		// Only a one-column subquery has a scalar type. With zero or several columns, or no query,
		// the result is null.
		if (query != null && query.getSelectColumns().size() == 1)
		{
			return query.getSelectColumns().get(0).getPrimitiveType();
		}
		return null;
	}

	@Override
	public Set<UUID> getSecurityColumnIds()
	{
		return getSecurityColumnIds(query);
	}

	/**
	 * Collects ids column by column in first-seen order, dropping repeats. If any one column
	 * returns null, the whole result is null. A query with no columns yields an empty set.
	 */
	private Set<UUID> getSecurityColumnIds(SelectQuery query)
	{
		Set<UUID> columnIds = new LinkedHashSet<UUID>();
		for (SelectColumn col : query.getSelectColumns())
		{
			if (!fillSecurityColumnIds(col, columnIds))
			{
				// Security info is absent in case any SelectColumn is absent security info
				return null;
			}
		}
		return columnIds;
	}

	private boolean fillSecurityColumnIds(SelectColumn col, Set<UUID> columnIds)
	{
		// A null column throws, naming the enclosing query in the message. It is not treated like
		// a column with missing security info.
		if (col == null)
		{
			throw new NullPointerException("SelectColumn argument is null for defining security of query [" + query + "]");
		}

		Set<UUID> colIds = col.getSecurityColumnIds();
		if (colIds == null)
		{
			return false;
		}
		columnIds.addAll(colIds);

		return true;
	}

}
