/*
 * A node in a WHERE condition tree: an ordered list of items, either terms or nested clauses,
 * joined by one operator (AND by default), plus a deny flag that negates the whole group. toString
 * walks the items in order, puts parentheses around nested clauses, and wraps a negated group of
 * several items in NOT (...). Cloning recurses into nested clauses. When given a source and target
 * query, it points target's dependent where term at the clone of source's. Security ids are merged
 * from all items, and a null from any item makes the clause's result null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A collection of where term. The following operator types are supported: <code>boolean not, and, or</code>.
 */
public class WhereClause extends WhereClauseItem implements Cloneable
{
	private WhereClauseOperatorType operatorType;
	/**
	 * Starts non-null. getItems returns this live list, so changes made by callers alter the
	 * clause itself.
	 */
	private List<WhereClauseItem> items = new ArrayList<WhereClauseItem>();
	private boolean deny;

	public WhereClause()
	{
		this(WhereClauseOperatorType.AND);
	}

	public WhereClause(WhereClauseOperatorType whereClauseOperatorType)
	{
		this.operatorType = whereClauseOperatorType;
	}

	/**
	 * Joins the given items with AND. A null array throws NullPointerException in addItems.
	 */
	public WhereClause(WhereClauseItem... items)
	{
		this();
		this.addItems(items);
	}

	public WhereClause addItem(WhereClauseItem item)
	{
		items.add(item);
		return this;
	}

	public WhereClause addItems(WhereClauseItem... items)
	{
		for (WhereClauseItem item : items)
		{
			this.items.add(item);
		}
		return this;
	}

	public WhereClauseOperatorType getWhereClauseOperatorType()
	{
		return operatorType;
	}

	public WhereClause setWhereClauseOperatorType(WhereClauseOperatorType whereClauseOperatorType)
	{
		this.operatorType = whereClauseOperatorType;
		return this;
	}

	public List<WhereClauseItem> getItems()
	{
		return items;
	}

	/**
	 * Scans only the direct items, not nested clauses, and returns null when none of them is a
	 * WhereTerm.
	 */
	public WhereTerm getFirstWhereTerm()
	{
		for (WhereClauseItem it : items)
		{
			if (it instanceof WhereTerm)
			{
				return ((WhereTerm) it);
			}
		}
		return null;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (deny ? 1231 : 1237);
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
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
		WhereClause other = (WhereClause) obj;
		if (deny != other.deny)
			return false;
		if (items == null)
		{
			if (other.items != null)
				return false;
		}
		else if (!items.equals(other.items))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if (mustDeny())
		{
			builder.append("NOT ");
			// Parentheses are added only for two or more items. For example, a denied OR clause
			// over a and b gives "NOT (a OR b)", while a single item gives "NOT a".
			if (items.size() > 1)
			{
				builder.append('(');
			}
		}
		boolean first = true;
		for (WhereClauseItem item : items)
		{
			if (!first)
			{
				builder.append(' ').append(operatorType.toString()).append(' ');
			}
			else
			{
				first = false;
			}
			if (item instanceof WhereClause)
			{
				// A nested clause always gets parentheses so its own operator stays grouped, as in
				// "a AND (b OR c)".
				builder.append('(').append(item.toString()).append(')');
			}
			else
			{
				builder.append(item);
			}
		}
		if (mustDeny())
		{
			if (items.size() > 1)
			{
				builder.append(')');
			}
		}
		return builder.toString();
	}

	@Override
	public boolean mustDeny()
	{
		return deny;
	}

	@Override
	public WhereClause setDeny(boolean deny)
	{
		this.deny = deny;
		return this;
	}

	public WhereClause clone()
	{
		return clone(null, null);
	}

	public WhereClause clone(SelectQuery source, SelectQuery target)
	{
		// The no-argument constructor sets AND, which is then overwritten with this clause's
		// operator. The deny and sort flags are copied as well.
		WhereClause clone = new WhereClause();
		clone.operatorType = operatorType;
		clone.deny = deny;
		clone.setSortColumn(isSortColumn());

		for (WhereClauseItem i : items)
		{
			if (i instanceof WhereTerm)
			{
				WhereTerm sourceMember = (WhereTerm) i;
				WhereTerm clonedMember = sourceMember.clone(source, target);
				clone.items.add(clonedMember);
				// Compared by identity, so only the exact term object registered as source's
				// dependent term is remapped. In that case target must be non-null.
				if (source != null && sourceMember == source.getDependentWhereTerm())
				{
					target.setDependentWhereTerm(clonedMember);
				}
			}
			else if (i instanceof WhereClause)
			{
				clone.items.add(((WhereClause) i).clone(source, target));
			}
		}
		return clone;
	}

	public static enum WhereClauseOperatorType
	{
		AND, OR;
		
		public static WhereClauseOperatorType parse(String operator)
		{
			// Case is ignored, so "or" gives OR. An unknown name throws IllegalArgumentException
			// from valueOf, and a null string throws NullPointerException.
			return WhereClauseOperatorType.valueOf(operator.toUpperCase(Locale.ENGLISH)); // locale-independent upper-casing
		}
		
		@Override
		public String toString()
		{
			if (this == AND)
				return "AND";
			else if (this == OR)
				return "OR";
			return "";
		}
	}

	@Override
	public Set<UUID> getSecurityColumnIds() {
		// Keeps the ids in first-seen order and drops ids repeated across items. A clause with no
		// items yields an empty set.
		Set<UUID> colIds = new LinkedHashSet<UUID>();
		for (WhereClauseItem item : items)
		{
			Set<UUID> itemColIds = item.getSecurityColumnIds();
			if (itemColIds == null)
			{
				return null;
			}
			colIds.addAll(itemColIds);
		}
		return colIds;
	}

}
