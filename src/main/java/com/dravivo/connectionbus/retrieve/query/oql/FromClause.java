package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The elements of a FROM clause, in the order written; rendered separated by commas. Java, because
 * Java callers use the varargs constructor, which Scala cannot declare.
 */
public class FromClause implements Cloneable {
	private final List<FromClauseElement> elements;

	public FromClause(FromClauseElement... elements) {
		this.elements = new ArrayList<>(Arrays.asList(elements));
	}

	/**
	 * Live list: changes made through it change this clause.
	 */
	public List<FromClauseElement> getElements() {
		return elements;
	}

	public FromClause addElements(FromClauseElement... elements) {
		this.elements.addAll(Arrays.asList(elements));
		return this;
	}

	public int size() {
		return elements.size();
	}

	public FromClauseElement get(int index) {
		return elements.get(index);
	}

	/**
	 * Tables and sub queries are cloned.
	 */
	@Override
	public FromClause clone() {
		FromClause copy = new FromClause();
		for (FromClauseElement element : elements) {
			if (element instanceof FromLocation) {
				copy.elements.add(((FromLocation) element).clone());
			} else if (element instanceof SubQuery) {
				copy.elements.add(((SubQuery) element).clone());
			} else {
				copy.elements.add(element);
			}
		}
		return copy;
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return elements.equals(((FromClause) obj).elements);
	}

	@Override
	public String toString() {
		return elements.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
