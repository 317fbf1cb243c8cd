/*
 * Ordered list of UPDATE assignments whose backing list is created lazily. Iteration, size,
 * toString and cloning treat a null list as empty. equals and hashCode compare the list field
 * itself, so a null list and an empty list count as different.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
* Update terms of an OQL query.
*/
public class UpdateTerms implements Iterable<UpdateTerm>, Cloneable
{
	private List<UpdateTerm> terms;

	public UpdateTerms()
	{
	}

	/**
	 * A null array leaves terms null. Any array, even an empty one, creates the list, and null
	 * elements are kept as they are.
	 */
	public UpdateTerms(UpdateTerm... terms)
	{
		if (terms != null)
		{
			this.terms = new ArrayList<UpdateTerm>();
			for (UpdateTerm term : terms)
			{
				this.terms.add(term);
			}
		}
	}

	public UpdateTerms addTerm(UpdateTerm updateTerm)
	{
		if (terms == null)
		{
			terms = new ArrayList<UpdateTerm>();
		}
		terms.add(updateTerm);
		return this;
	}

	@Override
	public UpdateTerms clone()
	{
		return clone(new UpdateTerms());
	}

	/**
	 * Generic so a subclass can pass an instance of its own type and get it back filled. Each term
	 * is deep-copied and appended through addTerm in the original order.
	 */
	protected <T extends UpdateTerms> T clone(T clone)
	{
		if (terms != null)
		{
			for (UpdateTerm term : this)
			{
				clone.addTerm(term.clone());
			}
		}
		return clone;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((terms == null) ? 0 : terms.hashCode());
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
		UpdateTerms other = (UpdateTerms) obj;
		if (terms == null)
		{
			if (other.terms != null)
				return false;
		}
		else if (!terms.equals(other.terms))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if (terms != null)
		{
			// A separator goes before every term except the first, so three terms give "a, b, c".
			boolean notFirst = false;
			for (UpdateTerm term : this)
			{
				if (notFirst)
					builder.append(", ");
				else
					notFirst = true;
				builder.append(term);
			}
		}
		return builder.toString();
	}

	public int size()
	{
		return terms == null ? 0 : terms.size();
	}

	public Iterator<UpdateTerm> iterator()
	{
		if (terms == null)
		{
			// Lets for-each loops, including the ones in clone and toString, run over an instance
			// that has no list.
			return Collections.emptyIterator();
		}
		return terms.iterator();
	}

}
