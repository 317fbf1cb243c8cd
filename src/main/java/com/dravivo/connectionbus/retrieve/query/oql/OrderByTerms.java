package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The terms of an ORDER BY, in the order written. Java, as its neighbours SelectColumns and
 * FromClause, whose varargs constructors Scala cannot declare.
 */
public class OrderByTerms implements Iterable<OrderByTerm>, Cloneable {
	private final List<OrderByTerm> terms;

	public OrderByTerms(OrderByTerm... terms) {
		this.terms = new ArrayList<>(Arrays.asList(terms));
	}

	public OrderByTerms addTerm(OrderByTerm term) {
		terms.add(term);
		return this;
	}

	/**
	 * Orders ascending by the column.
	 */
	public OrderByTerms addTerm(SelectColumn column) {
		return addTerm(new OrderByTerm(column));
	}

	/**
	 * Live list: changes made through it change these terms.
	 */
	public List<OrderByTerm> getTerms() {
		return terms;
	}

	public OrderByTerm get(int index) {
		return terms.get(index);
	}

	public int size() {
		return terms.size();
	}

	public boolean isEmpty() {
		return terms.isEmpty();
	}

	@Override
	public Iterator<OrderByTerm> iterator() {
		return terms.iterator();
	}

	@Override
	public OrderByTerms clone() {
		OrderByTerms copy = new OrderByTerms();
		for (OrderByTerm term : terms) {
			copy.terms.add(term.clone());
		}
		return copy;
	}

	@Override
	public int hashCode() {
		return terms.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return terms.equals(((OrderByTerms) obj).terms);
	}

	@Override
	public String toString() {
		return terms.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
