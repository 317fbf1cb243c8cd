package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.languages.expressions.AggregateFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the count query and the aggregate-row queries for a retrieve. Where needed, it wraps the
 * original query in a subquery aliased AGGR1 and aggregates over that.
 */
public class AggregateQueryCreator
{
	private IQueryMapperStore queryMapperStore;
	
	/**
	 * Aggregate column references are built as AGGR1.<name>. They only resolve because the
	 * wrapping subquery gets this same alias.
	 */
	private static final String AGGREGATE_SUBQUERY_ALIAS = "AGGR1";

	public AggregateQueryCreator(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
	}
	
	/**
	 * Returns a query whose single column is COUNT(*). If there is a main from element, the query
	 * is named after it.
	 */
	public SelectQuery createMainCountQuery(SelectQuery originalQuery)
	{		
		SelectQuery query = new SelectQuery();
		SelectQuery queryToFill;
		
		// In the following cases COUNT(*) could not be executed on the 'main' table:
		// 1. no 'main' table because the query was not selecting from a db table in the first place (this includes union and side join)
		// 2. a normal query with distinct
		// 3. union query
		// 4. union all query
		// In these cases we have to create a subquery and perform the count over the subquery.
		// For all other kinds of queries the count can be performed on the query itself.
		
		boolean doNotUseSubQuery =  queryMapperStore.getMainFromClauseElement() != null && queryMapperStore.isObjectQuery() && !originalQuery.isDistinct() && !originalQuery.isUnion() && !originalQuery.isUnionAll();
		
		if (doNotUseSubQuery)
		{
			queryToFill = query;
		}
		else
		{
			// create subquery
			SelectQuery subQuery = new SelectQuery();
			// Only the first select column goes into the subquery. When the original has no own
			// columns (union form), the subquery gets its rows from the copied select queries
			// instead.
			if (originalQuery.getSelectColumns() != null && originalQuery.getSelectColumns().size() > 0)
			{
				subQuery.setSelectColumns(new SelectColumns(originalQuery.getSelectColumns().get(0)));
			}
				
			subQuery.setSelectQueries(originalQuery.getSelectQueries());
			subQuery.setDistinct(originalQuery.isDistinct());
			subQuery.setUnion(originalQuery.isUnion());
			subQuery.setUnionAll(originalQuery.isUnionAll());
			
			SubQuery subQueryWithAlias = new SubQuery(subQuery);
			subQueryWithAlias.setAlias(AGGREGATE_SUBQUERY_ALIAS);
			
			query.setFrom(new FromClause(subQueryWithAlias));
			
			queryToFill = subQuery;
		}
		
		// These clauses go into the outer query in the direct case and into the subquery
		// otherwise. Order by, offset and limit are never copied.
		queryToFill.setFrom(originalQuery.getFrom());
		queryToFill.setJoin(originalQuery.getJoin());
		queryToFill.setWhere(originalQuery.getWhere());
		queryToFill.setGroupColumns(originalQuery.getGroupColumns());
		queryToFill.setHaving(originalQuery.getHaving());
		
		AggregateExpr aggregateExpr = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"));
		
		query.setSelectColumns(new SelectColumns(aggregateExpr));
		if (queryMapperStore.getMainFromClauseElement() != null)
		{
			query.setName(queryMapperStore.getMainFromClauseElement().getName());
		}
		
		return query;
	}
	
	/**
	 * Builds one query per aggregate row definition. Each map entry (member name to function)
	 * becomes one aggregate column of that query. An empty definition adds a null to the returned
	 * list.
	 */
	public List<SelectQuery> createAggregateRowsQueries(SelectQuery originalQuery, boolean doesDbSupportAliasedTableNameInOrder)
	{
		List<SelectQuery> queries = new ArrayList<SelectQuery>();
		
		for (Map<String, com.dravivo.basis.connectionbus.requests.AggregateFunction> aggregateDefinition : queryMapperStore.getQueryMapperRequest().retrievalSchema.getAggregateRowDefinitions())
		{
			SelectColumns selectColumnsOfOriginalQuery = originalQuery.getSelectColumns();
			// A union-form query has no own select columns, so the columns of its first branch are
			// used.
			if (selectColumnsOfOriginalQuery == null || selectColumnsOfOriginalQuery.size() == 0)
			{
				List<SelectQuery> queriesOfOriginalQuery = originalQuery.getSelectQueries();
				if (queriesOfOriginalQuery != null && queriesOfOriginalQuery.size() > 0)
				{
					selectColumnsOfOriginalQuery = queriesOfOriginalQuery.get(0).getSelectColumns();
				}
			}
			// Only a missing column list is rejected here. An empty one passes.
			if (selectColumnsOfOriginalQuery == null)
				throw new ConnectionBusRuntimeException("Cannot create aggregate query. There are no select columns.");
			
			SelectColumns selectColumns = new SelectColumns(); 
			// Collects subqueries for association paths. copyQueryForInnerUsage appends them to
			// the inner query's columns so the outer aggregates can reference them by alias.
			List<SelectColumn> additionalColumns = new ArrayList<SelectColumn>();
			
			for (Map.Entry<String, com.dravivo.basis.connectionbus.requests.AggregateFunction> entry : aggregateDefinition.entrySet())
			{
				AggregateFunction aggregateFunctionType = convertAggregate(entry.getValue());
				AggregateExpr expr = createAggregateExpr(aggregateFunctionType, entry.getKey(), additionalColumns);
				selectColumns.addColumns(expr);
			}
			
			SelectQuery query = createAggregateQuery(originalQuery, additionalColumns, selectColumns, doesDbSupportAliasedTableNameInOrder);
			queries.add(query);
		}
		
		return queries;
	}
	
	private AggregateExpr createAggregateExpr(AggregateFunction aggregateFunctionType, String memberName, List<SelectColumn> additionalColumns)
	{
		SelectColumn column = null;

		// The member is already selected by the original query, so it is referenced through the
		// AGGR1 alias by its unique name.
		SelectColumn existingColumn = queryMapperStore.getSelectColumn(memberName);
		if (existingColumn != null)
		{// column already in subquery, just refer to that column
			column = new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + '.' + existingColumn.getUniqueName()).setPrimitiveType(existingColumn.getPrimitiveType());
		}
		else
		{
			SelectorLocation l = new SelectorLocation(memberName);
			l.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
			// A path of more than two elements crosses an association. Its value comes from a
			// separate subquery column rather than a join.
			if (l.size() > 2)
			{// subquery needed
				SubQuery sq = new SubqueryForAssociatedAttributeCreator(queryMapperStore).create(l, aggregateFunctionType);
				// The outer reference below uses this same alias, so both must come from the same
				// mapped name.
				sq.setAlias(queryMapperStore.getMapper().getDatabaseName("aggr" + queryMapperStore.getNewUniqueId(), 1));
				additionalColumns.add(sq);
				column = new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + '.' + sq.getAlias()).setPrimitiveType(sq.getPrimitiveType());
			}
			else
			{// column must be added
				// The left outer join keeps main rows that have no join partner, so they still
				// count in the aggregate.
				column = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, l, JoinOperator.JoinOperatorType.LEFT_OUTER).getLocation();
				if (column instanceof SelectorLocation)
				{
					SelectorLocation loc = (SelectorLocation) column;
					// Only two-element locations are renamed to AGGR1.<last element>. Other shapes
					// are used as returned.
					if (loc.getElements().length == 2)
					{
						loc.setName(AGGREGATE_SUBQUERY_ALIAS + '.' + loc.getLastElement());
					}
				}
			}
		}

		// The cast is applied last so that it wraps the final resolved reference.
		column = checkValidityOfExprToAggregate(column, aggregateFunctionType);

		return new AggregateExpr(aggregateFunctionType, column);
	}

	/**
	 * Checks if the aggregate function can be applied on the given select column.
	 * If it is possible the select column will be returned unchanged otherwise the column will be transformed that it
	 * can be aggregated.
	 * 
	 * @param column select column
	 * @param aggregateFunctionType aggregate function
	 * @return updated select column if necessary
	 */
	private SelectColumn checkValidityOfExprToAggregate(SelectColumn column, AggregateFunction aggregateFunctionType)
	{
		// average function is only applied on floating point types
		if (AggregateFunction.AVG == aggregateFunctionType)
		{
			// Any other type, including a null type, is cast to FLOAT so the average keeps its
			// fraction. On databases that average integers as integers, 1 and 2 give 1 instead of
			// 1.5.
			if (isFloatingPointType(column.getPrimitiveType()) == false)
			{
				// transform column to float
				ExtendedFunction function = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
				function.addItem(column);
				function.addItem(DataType.FLOAT);
				column = function;
			}
		}
		return column;
	}

	/**
	 * Checks if the given type is a floating point type (decimal or float).
	 *
	 * @param primitiveType
	 *            type to check
	 * @return <em>true</em> if the given type is a floating point type, otherwise <em>false</em>.
	 */
	private boolean isFloatingPointType(IMetaPrimitive.PrimitiveType primitiveType)
	{
		return primitiveType == IMetaPrimitive.PrimitiveType.Float || primitiveType == IMetaPrimitive.PrimitiveType.Decimal;
	}

	private SelectQuery createAggregateQuery(SelectQuery originalQuery, List<SelectColumn> additionalColumns, SelectColumns selectColumns, boolean doesDbSupportAliasedTableNameInOrder)
	{
		// A null result is added to the caller's list unchanged.
		if (selectColumns.size() == 0)
			return null;
		
		// only local attributes are counted, change count(<path>) to count(*)
		if (!doesDbSupportAliasedTableNameInOrder)
		{
			for (SelectColumn selectColumn : selectColumns)
			{
				// Every column here was built as an AggregateExpr by createAggregateRowsQueries.
				// The COUNT argument must be a SelectorLocation for the cast to succeed.
				AggregateExpr aggregateExpression = (AggregateExpr)selectColumn; 
				AggregateFunction af = aggregateExpression.getAggregateFunction();
				if (AggregateFunction.COUNT.equals(af))
				{
					SelectorLocation location = (SelectorLocation) aggregateExpression.getExpr();
					// This renames the location inside the expression in place. COUNT(*) counts
					// all rows, including those where the column is null.
					location.setName("*");
				}
			}
		}

		SelectQuery query = new SelectQuery();
		query.setSelectColumns(selectColumns);

		SelectQuery subQuery = copyQueryForInnerUsage(originalQuery, additionalColumns, selectColumns, doesDbSupportAliasedTableNameInOrder);
		SubQuery subQueryWithAlias = new SubQuery(subQuery);
		subQueryWithAlias.setAlias(AGGREGATE_SUBQUERY_ALIAS);
		query.setFrom(new FromClause(subQueryWithAlias));
		
		query.setName(queryMapperStore.getMainFromClauseElement().getName());
		
		return query;
	}

	/**
	 * Builds the inner AGGR1 query. For union form it recurses into every branch with the same
	 * aggregates and additional columns.
	 */
	private SelectQuery copyQueryForInnerUsage(
		SelectQuery originalQuery,
		List<SelectColumn> additionalColumns,
		SelectColumns selectColumns,
		boolean doesDbSupportAliasedTableNameInOrder)
	{
		SelectQuery query = new SelectQuery();
		if (originalQuery.getSelectColumns() == null || originalQuery.getSelectColumns().size() == 0)
		{// no path mode, add all select queries
			List<SelectQuery> selectQueries = new ArrayList<SelectQuery>();
			for (SelectQuery sq : originalQuery.getSelectQueries())
			{
				selectQueries.add(copyQueryForInnerUsage(sq, additionalColumns, selectColumns, doesDbSupportAliasedTableNameInOrder));
			}
			query.setSelectQueries(selectQueries);
		}
		else
		{
			// if count is the only aggregate then only the attribute of the count expression is necessary
			// except a subquery is necessary - then *all* select columns have to be copied
			if (additionalColumns.size() == 0 && selectColumns.size() == 1 && AggregateFunction.COUNT.equals(((AggregateExpr)selectColumns.get(0)).getAggregateFunction()))
			{
				SelectColumn column;
				Location loc = (Location)((AggregateExpr)selectColumns.get(0)).getExpr();
				
				if (doesDbSupportAliasedTableNameInOrder)
				{
					// don't use first select column but column of count expression
					column = originalQuery.getSelectColumns().stream().
						filter(sc -> sc.getUniqueName().equals(loc.getUniqueName())).findFirst().orElse(originalQuery.getSelectColumns().get(0));
				}	
				else
				{
					// use first column
					column = originalQuery.getSelectColumns().get(0);
				}
				
				query.setSelectColumns(new SelectColumns(column));
			}
			else
			{// path mode, clone existing columns and add aggregates
				SelectColumns sc = originalQuery.getSelectColumns().clone();
				if (additionalColumns.size() > 0)
				{
					// Association subqueries are appended after the original columns. The outer
					// query references them by their alias.
					sc.addColumns(additionalColumns.toArray(new SelectColumn[additionalColumns.size()]));
				}
				query.setSelectColumns(sc); 
			}
		}
		
		// Unlike the main count query, distinct and union flags are also kept here. Order by,
		// offset and limit are not copied.
		query.setFrom(originalQuery.getFrom());
		query.setJoin(originalQuery.getJoin());
		query.setWhere(originalQuery.getWhere());
		query.setGroupColumns(originalQuery.getGroupColumns());
		query.setHaving(originalQuery.getHaving());
		query.setDistinct(originalQuery.isDistinct());
		query.setUnion(originalQuery.isUnion());
		query.setUnionAll(originalQuery.isUnionAll());
		
		return query;
	}

	/**
	 * Maps the request enum onto the expression enum by name. Any other constant throws.
	 */
	private static AggregateFunction convertAggregate(com.dravivo.basis.connectionbus.requests.AggregateFunction aggregate)
	{
		switch (aggregate)
		{
			case AVG:
				return AggregateFunction.AVG;
			case COUNT:
				return AggregateFunction.COUNT;
			case MAX:
				return AggregateFunction.MAX;
			case MIN:
				return AggregateFunction.MIN;
			case SUM:
				return AggregateFunction.SUM;
			default:
				throw new ConnectionBusRuntimeException("Unknown aggregate function: '" + aggregate + "'.");
		}
	}
}
