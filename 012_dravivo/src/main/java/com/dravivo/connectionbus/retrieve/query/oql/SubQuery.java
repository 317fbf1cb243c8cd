/*
 * Wraps a SelectQuery so it can stand as a column in a select list or as an element of a from
 * clause, with an optional alias and operator type. toString renders the operator, the
 * parenthesised query and the alias in that order. Equality, hashing and cloning all cover the
 * same three fields, and clone also copies the inner query. The primitive type and security column
 * names are both derived from the inner query's select columns.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

/**
 * Subquery which may be used in a select and in from.<br/>
 * <br/>
 * E.g.: <br/>
 * SELECT C AS Counter, (SELECT A2.description FROM A A2 WHERE A2.id = A.id) AS
 * Desc FROM A WHERE ...<br/>
 * <br/>
 * ...or in a from: <br/>
 * SELECT A1.id, A1.C, A2.desc FROM A A1, (SELECT description AS desc FROM A WHERE ...) A2 WHERE ...
 */
public class SubQuery implements SelectColumn, FromClauseElement, Cloneable {
	/**
	 * The wrapped query, which the constructor and setter accept as given; getPrimitiveType
	 * returns null while it is null.
	 */
	private SelectQuery query;
	private String alias;
	private OperatorType operatorType;
	
	/**
	 * Creates a Sub query from the given query.
	 * 
	 * @param query
	 */
	public SubQuery(SelectQuery query) {
		this.query = query;
	}

	public SelectQuery getQuery() {
		return query;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public SubQuery setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes exactly the fields that equals compares, so equal subqueries get equal hash
		// codes.
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubQuery other = (SubQuery) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (operatorType != other.operatorType)
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// With no operator type and alias "Desc", the output is "(<query text>) AS Desc"; a set
		// operator type is printed first, followed by one space.
		if (operatorType != null) {
			sb.append(operatorType.toString());
			sb.append(' ');
		}
		sb.append('(');
		sb.append(getQuery());
		sb.append(')');
		if (getAlias() != null)
			sb.append(" AS ").append(getAlias());
		return sb.toString();
	}

	@Override
	public SubQuery clone() {
		// The query gets its own clone, while the alias string and operator type are shared with
		// the original.
		SubQuery c = new SubQuery(query.clone());
		c.alias = this.alias;
		c.operatorType = this.operatorType;
		return c;
	}

	@Override
	public String getUniqueName() {
		// Both a null and an empty alias throw, so every name returned here is non-empty.
		if (alias == null || alias.equals("")) {
			throw new ConnectionBusRuntimeException("Sub query doesn't have an alias.");
		}
		return alias;
	}

	/**
	 * @see com.dravivo.connectionbus.retrieve.query.oql.SelectColumn#getOperatorType()
	 */
	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	/**
	 * @see com.dravivo.connectionbus.retrieve.query.oql.SelectColumn#setOperatorType(com.dravivo.connectionbus.retrieve.query.oql.SelectColumn.OperatorType)
	 */
	@Override
	public SubQuery setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	/**
	 * @see com.dravivo.connectionbus.retrieve.query.oql.SelectColumn#getPrimitiveType()
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// A type is reported only when the query selects exactly one column; two columns, or none,
		// yield null.
		if (query != null) {
			if(query.getSelectColumns().size() == 1)
				return query.getSelectColumns().get(0).getPrimitiveType();
		}
		return null;
	}

	/**
	 * @see com.dravivo.connectionbus.retrieve.query.oql.SelectColumn#getSecurityColumnNames()
	 */
	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		return getSecurityColumnNames(query);
	}
	
	/**
	 * Collects the union of every column's security names; a single column returning null makes
	 * the whole result null.
	 */
	private Set<SelectColumnInfo> getSecurityColumnNames(SelectQuery query) {
		Set<SelectColumnInfo> columnInfos = new HashSet<>();
		for (SelectColumn column : query.getSelectColumns()) {
			if (!fillSecurityColumnInfos(column, columnInfos))
				return null;
		}
		return columnInfos;
	}
	
	private boolean fillSecurityColumnInfos(SelectColumn column, Set<SelectColumnInfo> columnInfos) {
		if(column == null)
			throw new NullPointerException("SelectColumn argument is null for defining security of query [" + query + "]");
		Set<SelectColumnInfo> columnNames = column.getSecurityColumnNames();
		// Returning false tells the caller to stop and return null; columns already added to the
		// set are then discarded with it.
		if (columnNames == null) {
			return false;
		} else {
			columnInfos.addAll(columnNames);
		}
		return true;
	}

}
