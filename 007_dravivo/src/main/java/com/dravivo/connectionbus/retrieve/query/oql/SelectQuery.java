/*
 * Holds one select statement, or a union of member statements, as a mutable tree of clause objects
 * built through chaining setters and add methods. While selectQueries is non-null, toString
 * renders only the members and skips this query's own clauses, apart from LIMIT and OFFSET. A
 * dependent query gets a WHERE term whose left side is an id location, created by
 * createDependentWhereTerm and completed later with parent ids by setDependentIdValueSequence, so
 * the term must exist before ids are set. clone rebuilds the tree by cloning each clause object.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery implements Cloneable {
	/**
	 * Union members, in order; toString prints only these when the list is non-null.
	 */
	private List<SelectQuery> selectQueries;
	private SelectColumns selectColumns;
	private FromClause from;
	private JoinClause join;
	private WhereClause where;
	private OrderByTerms orderByTerms;
	private SelectColumns groupColumns;
	private WhereClause having;
	private boolean distinct;
	private boolean isUnion;
	private boolean isUnionAll;
	/**
	 * Defaults to no locking; toString derives the FOR UPDATE and SKIP LOCKED markers from this
	 * value.
	 */
	private GetRequest.LockType lockType = GetRequest.NoLocking$.MODULE$;
	/**
	 * Offset and limit are rendered only when positive, so zero means none.
	 */
	private long offset;
	private long limit;
	/**
	 * Ties this query to parent ids; its operator and right side stay unset until
	 * setDependentIdValueSequence fills them.
	 */
	private WhereTerm dependentWhereTerm;
	private String name;
	/**
	 * Values of the $parameters of the query text; null when none were given.
	 */
	private ParameterMap preDefinedParameterValues;
	/**
	 * Seconds the query may run; zero means no limit.
	 */
	private int executionTimeout;

	public FromClause getFrom() {
		return from;
	}

	public JoinClause getJoin() {
		return join;
	}

	public SelectColumns getGroupColumns() {
		return groupColumns;
	}

	public WhereClause getHaving() {
		return having;
	}

	public List<SelectQuery> getSelectQueries() {
		return selectQueries;
	}

	public SelectColumns getSelectColumns() {
		return selectColumns;
	}

	public WhereClause getWhere() {
		return where;
	}

	public SelectQuery setFrom(FromClause f) {
		from = f;
		return this;
	}

	/**
	 * Creates the FROM clause on first use, then appends a location named by the given string.
	 */
	public SelectQuery addFrom(String s) {
		if (from == null) {
			from = new FromClause();
		}
		from.addElements(new FromLocation(s));
		return this;
	}

	public SelectQuery addFroms(FromClauseElement... elements) {
		if (from == null) {
			from = new FromClause(elements);
		} else {
			from.addElements(elements);
		}
		return this;
	}

	public SelectQuery setJoin(JoinClause j) {
		join = j;
		return this;
	}

	public SelectQuery setGroupColumns(SelectColumns c) {
		groupColumns = c;
		return this;
	}

	public SelectQuery setHaving(WhereClause w) {
		having = w;
		return this;
	}

	public SelectQuery setSelectColumns(SelectColumns s) {
		selectColumns = s;
		return this;
	}

	public SelectQuery addSelectColumns(SelectColumn... columns) {
		if (selectColumns == null) {
			selectColumns = new SelectColumns(columns);
		} else {
			selectColumns.addColumns(columns);
		}
		return this;
	}

	/**
	 * Nested unions are flattened: adding a union that has members appends those members instead
	 * of the union itself, so adding (A UNION B) to a union holding C gives members C, A, B.
	 * Either way this query becomes a union.
	 */
	public SelectQuery addSelectQuery(SelectQuery subQuery) {
		if (selectQueries == null) {
			selectQueries = new ArrayList<SelectQuery>();
		}
		if (subQuery.isUnion() && subQuery.selectQueries != null) {
			for (SelectQuery subSubQuery : subQuery.selectQueries) {
				selectQueries.add(subSubQuery);
			}
		} else {
			selectQueries.add(subQuery);
		}
		setUnion(true);
		return this;
	}

	/**
	 * Replaces the union members; this query is a union exactly when the list is non-null.
	 */
	public SelectQuery setSelectQueries(List<SelectQuery> selectQueries) {
		this.selectQueries = selectQueries;
		setUnion(selectQueries != null);
		return this;
	}

	public SelectQuery setWhere(WhereClause w) {
		where = w;
		return this;
	}

	/**
	 * Lazily creates an AND root for WHERE; when a WHERE already exists the item is added under
	 * whatever operator that root has, so after setWhere with an OR root the new item joins the
	 * OR.
	 */
	public SelectQuery addWhereClause(WhereClause whereClause) {
		WhereClause currentWhereClause = getWhere();
		if (currentWhereClause == null) {
			currentWhereClause =
				new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			setWhere(currentWhereClause);
		}
		currentWhereClause.addItem(whereClause);
		return this;
	}

	/**
	 * Same root handling as addWhereClause, for a single term.
	 */
	public SelectQuery addWhereTerm(WhereTerm whereTerm) {
		WhereClause currentWhereClause = getWhere();
		if (currentWhereClause == null) {
			currentWhereClause =
				new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			setWhere(currentWhereClause);
		}
		currentWhereClause.addItem(whereTerm);
		return this;
	}

	/**
	 * Covers the same fields as equals; 1231/1237 and the high-half fold of the longs match the
	 * hash codes of Boolean and Long.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((distinct) ? 1231 : 1237);
		result = prime * result + ((from == null) ? 0 : from.hashCode());
		result = prime * result + ((groupColumns == null) ? 0 : groupColumns.hashCode());
		result = prime * result + ((having == null) ? 0 : having.hashCode());
		result = prime * result + ((join == null) ? 0 : join.hashCode());
		result = prime * result + (int) (limit ^ (limit >>> 32));
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result + ((orderByTerms == null) ? 0 : orderByTerms.hashCode());
		result = prime * result + ((selectColumns == null) ? 0 : selectColumns.hashCode());
		result = prime * result + ((selectQueries == null) ? 0 : selectQueries.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		return result;
	}

	/**
	 * Compares distinct, limit, offset and every clause, union members in order; union flags, lock
	 * type, name, parameter values, timeout and the dependent term are not compared, so queries
	 * differing only there are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectQuery other = (SelectQuery) obj;
		if (distinct != other.distinct)
			return false;
		if (from == null) {
			if (other.from != null)
				return false;
		} else if (!from.equals(other.from))
			return false;
		if (this.groupColumns == null) {
			if (other.groupColumns != null)
				return false;
		} else if (!this.groupColumns.equals(other.groupColumns))
			return false;
		if (this.having == null) {
			if (other.having != null)
				return false;
		} else if (!this.having.equals(other.having))
			return false;
		if (join == null) {
			if (other.join != null)
				return false;
		} else if (!join.equals(other.join))
			return false;
		if (limit != other.limit)
			return false;
		if (offset != other.offset)
			return false;
		if (orderByTerms == null) {
			if (other.orderByTerms != null)
				return false;
		} else if (!orderByTerms.equals(other.orderByTerms))
			return false;
		if (selectColumns == null) {
			if (other.selectColumns != null)
				return false;
		} else if (!selectColumns.equals(other.selectColumns))
			return false;
		if (selectQueries == null) {
			if (other.selectQueries != null)
				return false;
		} else if (!selectQueries.equals(other.selectQueries))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}

	/**
	 * Clauses follow a fixed order with the lock markers placed before WHERE, e.g. "SELECT
	 * <columns> FROM <from> WHERE <where> LIMIT 10 OFFSET 5".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Members are joined with " UNION "; this query's own SELECT, FROM and other clauses are
		// skipped.
		if (selectQueries != null) {
			int count = selectQueries.size();
			for (int i = 0; i < count; i++) {
				builder.append(selectQueries.get(i).toString());
				if (i < count - 1) {
					builder.append(" UNION ");
				}
			}
		} else {
			if (getSelectColumns() != null) {
				builder.append("SELECT ");
				if (isDistinct()) {
					builder.append("DISTINCT ");
				}
				builder.append(getSelectColumns());
			}
			if (getFrom() != null) {
				builder.append(" FROM " + getFrom().toString());
			}
			if (getJoin() != null) {
				builder.append(getJoin().toString());
			}
			if (getLockType().lockForUpdate()) {
				builder.append(" FOR UPDATE");
			}
			if (getLockType().skipsLocksIfPossible()) {
				builder.append(" (SKIP LOCKED)");
			}
			if (getWhere() != null) {
				builder.append(" WHERE " + getWhere().toString());
			}
			if (getGroupColumns() != null) {
				builder.append(" GROUP BY " + getGroupColumns().toString());
			}
			if (getHaving() != null) {
				builder.append(" HAVING " + getHaving().toString());
			}
			if (getOrderByTerms() != null) {
				builder.append(" ORDER BY " + getOrderByTerms().toString());
			}
		}
		// Applies to unions too, appended after the last member.
		if (limit > 0) {
			builder.append(" LIMIT " + limit);
		}
		if (offset > 0) {
			builder.append(" OFFSET " + offset);
		}
		return builder.toString();
	}

	public OrderByTerms getOrderByTerms() {
		return orderByTerms;
	}

	public SelectQuery setOrderByTerms(OrderByTerms orderByTerms) {
		this.orderByTerms = orderByTerms;
		return this;
	}

	public final boolean isUnion() {
		return isUnion;
	}

	public final SelectQuery setUnion(boolean isUnion) {
		this.isUnion = isUnion;
		return this;
	}

	public final boolean isUnionAll() {
		return isUnionAll;
	}

	public final SelectQuery setUnionAll(boolean isUnionAll) {
		this.isUnionAll = isUnionAll;
		return this;
	}

	public final GetRequest.LockType getLockType() {
		return lockType;
	}

	public final void setLockType(GetRequest.LockType lockType) {
		this.lockType = lockType;
	}

	/**
	 * Copies into a fresh query, passing this query and the copy as the two queries the where
	 * clause's clone receives.
	 */
	@Override
	public SelectQuery clone() {
		SelectQuery copy = new SelectQuery();
		return clone(copy, this, copy);
	}

	/**
	 * Still copies this query, not left or right; those two are only handed to the where clause's
	 * clone.
	 */
	public SelectQuery clone(SelectQuery left, SelectQuery right) {
		return clone(new SelectQuery(), left, right);
	}

	private SelectQuery clone(SelectQuery copy, SelectQuery left,
								SelectQuery right) {
		// Members pass through addSelectQuery, which may flatten and sets the union flag; setUnion
		// below then restores this query's own flag.
		if (selectQueries != null) {
			for (SelectQuery selectQuery : selectQueries) {
				copy.addSelectQuery(selectQuery.clone());
			}
		}
		if (selectColumns != null) {
			copy.setSelectColumns(selectColumns.clone());
		}
		if (from != null) {
			copy.setFrom(from.clone());
		}
		if (join != null) {
			copy.setJoin(join.clone());
		}
		if (where != null) {
			copy.setWhere(where.clone(left, right));
		}
		if (orderByTerms != null) {
			copy.setOrderByTerms(orderByTerms.clone());
		}
		if (groupColumns != null) {
			copy.setGroupColumns(groupColumns.clone());
		}
		if (having != null) {
			copy.setHaving(having.clone());
		}
		copy.setDistinct(distinct);
		copy.setUnion(isUnion);
		copy.setUnionAll(isUnionAll);
		copy.setLockType(lockType);
		copy.setOffset(offset);
		copy.setLimit(limit);
		copy.setName(name);
		// The parameter map is shared with the copy, not cloned.
		copy.setPreDefinedParameterValues(preDefinedParameterValues);
		copy.setExecutionTimeout(executionTimeout);
		return copy;
	}

	/**
	 * Replaces any earlier dependent term; only the left side is set here.
	 */
	public WhereTerm createDependentWhereTerm(SelectorLocation idSelectorLocation) {
		WhereTerm dependentWhereTerm = new WhereTerm();
		dependentWhereTerm.setLeftElementField(idSelectorLocation);
		this.dependentWhereTerm = dependentWhereTerm;
		return dependentWhereTerm;
	}

	public SelectQuery setDependentWhereTerm(WhereTerm whereTerm) {
		this.dependentWhereTerm = whereTerm;
		return this;
	}

	public WhereTerm getDependentWhereTerm() {
		return dependentWhereTerm;
	}

	/**
	 * With its own dependent term, one id gives EQUAL against that value and any other count gives
	 * IN against the whole sequence. Without one, a union whose member count equals the id count
	 * hands the i-th id to the i-th member, e.g. three ids to three members, and each member must
	 * then have its own dependent term. Otherwise it throws.
	 */
	public SelectQuery setDependentIdValueSequence(ValueSequence<Value> parentIds) {
		if (dependentWhereTerm != null) {
			if (parentIds.size() == 1) {
				dependentWhereTerm
							.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
				dependentWhereTerm.setRightElementField(parentIds.getValues().get(0));
			} else {
				dependentWhereTerm
							.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
				dependentWhereTerm.setRightElementField(parentIds);
			}
		} else if (selectQueries != null && selectQueries.size() == parentIds.size()) {
			for (int i = 0; i < selectQueries.size(); i++) {
				SelectQuery subQuery = selectQueries.get(i);
				subQuery.setDependentIdValue(parentIds.getValues().get(i));
			}
		} else {
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}
		return this;
	}

	/**
	 * Single-id form for union members; throws when this member has no dependent term.
	 */
	private SelectQuery setDependentIdValue(Value parentId) {
		if (dependentWhereTerm != null) {
			dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
			dependentWhereTerm.setRightElementField(parentId);
		} else {
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}
		return this;
	}


	public long getOffset() {
		return offset;
	}

	public SelectQuery setOffset(long offset) {
		this.offset = offset;
		return this;
	}

	public long getLimit() {
		return limit;
	}

	public SelectQuery setLimit(long limit) {
		this.limit = limit;
		return this;
	}

	public final String getName() {
		return name;
	}

	public final SelectQuery setName(String name) {
		this.name = name;
		return this;
	}

	public final ParameterMap getPreDefinedParameterValues() {
		return preDefinedParameterValues;
	}

	public final SelectQuery setPreDefinedParameterValues(ParameterMap preDefinedParameterValues) {
		this.preDefinedParameterValues = preDefinedParameterValues;
		return this;
	}

	/**
	 * The value given for the parameter $name, or null when there is none.
	 */
	public final ParameterValueInfo getPreDefinedParameterValue(String name) {
		return preDefinedParameterValues == null ? null : preDefinedParameterValues.getParameterValueInfo(name);
	}

	public final int getExecutionTimeout() {
		return executionTimeout;
	}

	public final SelectQuery setExecutionTimeout(int executionTimeout) {
		this.executionTimeout = executionTimeout;
		return this;
	}

	public final boolean isDistinct() {
		return distinct;
	}

	public final SelectQuery setDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

}
