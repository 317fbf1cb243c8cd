/*
 * Holds the columns in insertion order together with a DISTINCT flag; nothing filters them, so a
 * column may appear twice or be null. The flag counts in equals and hashCode but not in toString,
 * so two lists that both print as "a, b" can still be unequal when only one is DISTINCT. clone
 * copies the flag and gives the copy a clone of each non-null column.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The columns of a SELECT or GROUP BY, in the order written. Java, because Java callers use the
 * varargs constructor, which Scala cannot declare.
 */
public class SelectColumns implements Iterable<SelectColumn>, Cloneable {
	private final List<SelectColumn> columns;
	/**
	 * False by default; only setDistinct changes it.
	 */
	private boolean distinct;

	public SelectColumns(SelectColumn... columns) {
		this.columns = new ArrayList<>(Arrays.asList(columns));
	}

	public SelectColumns addColumns(SelectColumn... columns) {
		this.columns.addAll(Arrays.asList(columns));
		return this;
	}

	/**
	 * Live list: changes made through it change these columns.
	 */
	public List<SelectColumn> getColumns() {
		return columns;
	}

	public SelectColumn get(int index) {
		return columns.get(index);
	}

	public int size() {
		return columns.size();
	}

	public boolean isEmpty() {
		return columns.isEmpty();
	}

	public boolean contains(SelectColumn column) {
		return columns.contains(column);
	}

	public boolean isDistinct() {
		return distinct;
	}

	public SelectColumns setDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	@Override
	public Iterator<SelectColumn> iterator() {
		return columns.iterator();
	}

	/**
	 * Every column is cloned.
	 */
	@Override
	public SelectColumns clone() {
		SelectColumns copy = new SelectColumns();
		for (SelectColumn column : columns) {
			// Null entries are copied as null, since clone cannot be called on them.
			copy.columns.add(column == null ? null : column.clone());
		}
		copy.distinct = distinct;
		return copy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(columns, distinct);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SelectColumns other = (SelectColumns) obj;
		return distinct == other.distinct && columns.equals(other.columns);
	}

	@Override
	public String toString() {
		// The DISTINCT keyword is not part of this text, and null entries print as "null".
		return columns.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
