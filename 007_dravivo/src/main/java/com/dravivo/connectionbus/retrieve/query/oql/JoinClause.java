/*
 * Holds an ordered list of join elements that render back to back as the join part of a query.
 * Equality and hashing follow the element list, and cloning deep-copies each element into a new
 * clause.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class JoinClause implements Iterable<JoinClauseElement>, Cloneable {
    private List<JoinClauseElement> elements;

    public JoinClause(JoinClauseElement... elements) {
        // The varargs are copied into a growable list so that addElements can append to it later.
        List<JoinClauseElement> list = new ArrayList<JoinClauseElement>(elements.length);
        for (JoinClauseElement el: elements)
            list.add(el);
        this.elements = list;
    }

    public List<JoinClauseElement> getElements() {
        // Returns the live list, so changes made through it alter this clause.
        return elements;
    }

    public JoinClause addElements(JoinClauseElement... elements) {
        Collections.addAll(this.elements, elements);
        return this;
    }

    @Override
    public Iterator<JoinClauseElement> iterator() {
        return elements.iterator();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((elements == null) ? 0 : elements.hashCode());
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
        JoinClause other = (JoinClause) obj;
        if (elements == null) {
            if (other.elements != null)
                return false;
        } else if (!elements.equals(other.elements))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (JoinClauseElement element : elements) {
            // Elements are concatenated with no separator, since each element's text begins with a
            // space.
            builder.append(element.toString());
        }
        return builder.toString();
    }

    @Override
    public JoinClause clone() {
        int fromSize = elements.size();
        // Each element is cloned before the new clause is built, so the copy shares no element
        // with this one.
        JoinClauseElement[] joins = elements.stream().map(JoinClauseElement::clone).collect(Collectors.toList()).toArray(new JoinClauseElement[fromSize]);
        return new JoinClause(joins);
    }

}
