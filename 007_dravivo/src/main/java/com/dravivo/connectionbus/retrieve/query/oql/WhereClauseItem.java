/*
 * Common base for where terms and nested clauses. It adds the negation contract (setDeny and
 * mustDeny) and answers every column accessor inherited from SelectColumnBase with null, so a
 * condition item reports no alias, operator, type or unique name.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * Represents an item you can add to a WhereClause:
 * - Either a WhereTerm 
 * - Or a (sub-)WhereClause
 */
abstract public class WhereClauseItem extends SelectColumnBase
{
	@Override
	abstract public WhereClauseItem clone();

	abstract public WhereClauseItem setDeny(boolean deny);

	abstract public boolean mustDeny();

	@Override
	public String getAlias()
	{
		return null;
	}

	@Override
	public OperatorType getOperatorType()
	{
		return null;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		return null;
	}

	@Override
	public String getUniqueName()
	{
		return null;
	}

	/**
	 * Stores nothing and returns null, so a call chain cannot continue past this setter.
	 */
	@Override
	public WhereClauseItem setAlias(String alias)
	{
		return null;
	}

	@Override
	public WhereClauseItem setOperatorType(OperatorType operatorType)
	{
		return null;
	}

}
