/*
 * Holds one sort term that renders as the column's text, a space and "ASC" or "DESC", so a column
 * printing as "name" set to descending gives "name DESC". equals and hashCode compare the column
 * and the direction together, and clone gives the copy a clone of the column with the same
 * direction.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.Objects;

/**
 * One ORDER BY term: a column and its direction, ascending unless set otherwise. Java, because Java
 * callers name the nested enum as OrderByTerm.OrderByType.
 */
public class OrderByTerm implements Cloneable {
	public enum OrderByType {
		ASCENDING, DESCENDING;

		@Override
		public String toString() {
			// The SQL keyword, not the constant name, is what a rendered term shows.
			return this == ASCENDING ? "ASC" : "DESC";
		}
	}

	private SelectColumn field;
	private OrderByType direction = OrderByType.ASCENDING;

	public OrderByTerm(SelectColumn field) {
		this.field = field;
	}

	public OrderByTerm(SelectColumn field, OrderByType direction) {
		this.field = field;
		this.direction = direction;
	}

	public SelectColumn getField() {
		return field;
	}

	public OrderByTerm setField(SelectColumn field) {
		this.field = field;
		return this;
	}

	public OrderByType getDirection() {
		return direction;
	}

	public OrderByTerm setDirection(OrderByType direction) {
		this.direction = direction;
		return this;
	}

	@Override
	public OrderByTerm clone() {
		// A null column stays null instead of failing on clone.
		return new OrderByTerm(field == null ? null : field.clone(), direction);
	}

	@Override
	public int hashCode() {
		return Objects.hash(field, direction);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OrderByTerm other = (OrderByTerm) obj;
		return direction == other.direction && Objects.equals(field, other.field);
	}

	@Override
	public String toString() {
		// A null column renders as "null ASC".
		return field + " " + direction;
	}
}
