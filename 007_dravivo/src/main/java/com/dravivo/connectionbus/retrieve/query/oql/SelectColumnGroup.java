/*
 * Groups several select columns into one parenthesised select item with its own alias, operator
 * and primitive type. Members keep insertion order in a mutable list that add, getColumns and
 * iterator all expose directly, so changes made through any of them show up in toString, equals
 * and the security id union. The group's unique name is its alias. Its security ids are the union
 * of its members' ids, or null as soon as one member cannot name its ids.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SelectColumnGroup extends SelectColumnBase
			implements Iterable<SelectColumn>, Cloneable {

	private String alias;
	private List<SelectColumn> columns;
	private SelectColumn.OperatorType operatorType;
	private IMetaPrimitive.PrimitiveType primitiveType;

	/**
	 * Arrays.asList gives a fixed-size view, so the members are copied into an ArrayList to let
	 * add and clone append later; no arguments gives an empty group.
	 */
	public SelectColumnGroup(SelectColumn... columns) {
		this.columns = new ArrayList<SelectColumn>(Arrays.asList(columns));
	}

	@Override
	public String getAlias() {
		return alias;
	}

	/**
	 * Null until setAlias is called, since no other name is derived.
	 */
	@Override
	public String getUniqueName() {
		return getAlias();
	}

	@Override
	public SelectColumnGroup setAlias(String s) {
		this.alias = s;
		return this;
	}

	public SelectColumnGroup add(SelectColumn column) {
		columns.add(column);
		return this;
	}

	public List<SelectColumn> getColumns() {
		return columns;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result =
			prime * result +
					((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	/**
	 * Equal when alias, operator type and the member lists, compared element by element in order,
	 * all match; primitive type and the sort flag are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectColumnGroup other = (SelectColumnGroup) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (columns == null) {
			if (other.columns != null)
				return false;
		} else if (!columns.equals(other.columns))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	/**
	 * Renders the optional operator, the members in parentheses separated by single spaces, then
	 * the alias; ADDITION over members a and b with alias x gives "+ (a b) AS x".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (operatorType != null) {
			builder.append(operatorType.toString()).append(' ');
		}
		builder.append('(');
		boolean first = true;
		for (SelectColumn each : columns) {
			if (!first) {
				builder.append(' ');
			} else {
				first = false;
			}
			builder.append(each);

		}
		builder.append(')');
		if (getAlias() != null) {
			builder.append(" AS ").append(getAlias());
		}
		return builder.toString();
	}

	/**
	 * Each member is cloned into the fresh group's empty list rather than shared.
	 */
	@Override
	public SelectColumnGroup clone() {
		SelectColumnGroup copy = new SelectColumnGroup();
		copy.alias = alias;
		copy.operatorType = operatorType;
		copy.primitiveType = primitiveType;
		copy.setSortColumn(isSortColumn());
		for (SelectColumn col : columns) {
			copy.columns.add(col.clone());
		}
		return copy;
	}

	@Override
	public SelectColumn.OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public SelectColumnGroup setOperatorType(SelectColumn.OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public Iterator<SelectColumn> iterator() {
		return columns.iterator();
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return this.primitiveType;
	}

	public SelectColumnGroup setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
		return this;
	}

	/**
	 * Collects member ids in member order without duplicates: members giving {A} and {B, A} yield
	 * {A, B}. A single null member result makes the whole result null, while a group with no
	 * members yields an empty set.
	 */
	@Override
	public Set<UUID> getSecurityColumnIds() {
		Set<UUID> resultSet = new LinkedHashSet<>();
		if (columns != null) {
			for (SelectColumn column : columns) {
				Set<UUID> ids = column.getSecurityColumnIds();
				if (ids == null) {
					return null;
				}
				resultSet.addAll(ids);
			}
		}
		return resultSet;
	}

}
