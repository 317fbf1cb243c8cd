package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.languages.expressions.AggregateFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * When using aggregate functions on columns in secondary tables (e.g. SUM(product/price)) the query will change
 * as follows:
 *
 * Original query:
 * SELECT	product.table1.column_name
 * FROM		table2
 * JOIN		table1 ON table2.column_name = table1.column_name
 * WHERE	...
 * GROUP BY	...
 * HAVING	...
 *
 * Will be changed into:
 * SELECT	SUM(AGGR1.COLUMN_NAME)
 * FROM		(SELECT	table1.column_name AS COLUMN_NAME
 * 			 FROM	table2
 *			 JOIN	table1 ON table2.column_name = table1.column_name)
 *			 WHERE	...
 *			 GROUP BY ..
 *			 HAVING ..)
 */
public class AggregateQueryCreator {

	/**
	 * Every outer count or aggregate query reads its subquery through this alias, and column
	 * references are built as "AGGR1.<name>", so the alias and those references must stay in step.
	 */
	private static final String AGGREGATE_SUBQUERY_ALIAS = "AGGR1";

	private IQueryMapperStore queryMapperStore;

	/**
	 * Creates an query creator which will create queries to be used for aggregates.
	 *
	 * @param queryMapperStore		The query mapper store.
	 */
	public AggregateQueryCreator(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
	}

	/**
	 * Creates the query for retrieving the count of objects that match a query. A query is only really created if the new
	 * count query is 'dependent' of the main from clause, if it is not, we just copy the query and only use the main
	 * from for the count clause. This does not change the query.
	 *
	 * @param query		The original query.
	 * @return			The main count query.
	 */
	public SelectQuery createMainCountQuery(SelectQuery query) {
		// The outer query that gets the COUNT(*); it is the one returned in both branches.
		SelectQuery countQuery = new SelectQuery();
		SelectQuery finalQueryToUse;

		// A direct COUNT(*) on the original FROM would count rows before DISTINCT or UNION takes
		// effect, and without a main from element or an object query the joins decide the row set,
		// so these cases count the rows of a wrapped subquery instead.
		if ( queryMapperStore.getMainFromClauseElement() == null || !queryMapperStore.isObjectQuery() || query.isDistinct() || query.isUnion() || query.isUnionAll() ) {
			// The main from location is dependent on the joins, or we have a distinct, union or union all so we need to create a subquery:
			// SELECT COUNT(*) FROM (
			// 		SELECT a.x, b.y FROM a INNER JOIN table2..." ..."
			// )
			SelectQuery subquery = new SelectQuery();
			// Only the first select column is carried in, because the outer query only counts the
			// rows; a distinct query keeps all its columns so that different rows stay apart.
			subquery.setSelectColumns( query.isDistinct() ? query.getSelectColumns() : new SelectColumns( query.getSelectColumns().get(0) ) );
			subquery.setSelectQueries( query.getSelectQueries() );
			subquery.setDistinct( query.isDistinct() );
			subquery.setUnion( query.isUnion() );
			subquery.setUnionAll( query.isUnionAll() );

			SubQuery origSubquery = new SubQuery( subquery );
			origSubquery.setAlias( AGGREGATE_SUBQUERY_ALIAS );
			countQuery.setFrom( new FromClause( origSubquery ) );
			finalQueryToUse = subquery;
		} else {
			// The main from location is not dependent on any joins, that is, we can use a direct
			// aggregate on the main from query.
			finalQueryToUse = countQuery;
		}

		// The filtering clauses go to whichever query produces the rows: the inner subquery when
		// wrapped, otherwise the count query itself.
		finalQueryToUse.setFrom( query.getFrom() );
		finalQueryToUse.setJoin( query.getJoin() );
		finalQueryToUse.setWhere( query.getWhere() );
		finalQueryToUse.setGroupColumns( query.getGroupColumns() );
		finalQueryToUse.setHaving( query.getHaving() );

		// Set last, on the outer query in both branches.
		AggregateExpr countAggregateColumn = new AggregateExpr( AggregateFunction.COUNT, new SelectorLocation("*") );
		countQuery.setSelectColumns( new SelectColumns( countAggregateColumn ) );

		return countQuery;
	}

	/**
	 * Creates a list of queries that will be used to calculate the aggregate values.
	 *
	 * @param query		The original query. This query will not be altered.
	 * @return			A list of queries to use for aggregation.
	 */
	public List<SelectQuery> createAggregateRowsQueries(SelectQuery query) {
		List<SelectQuery> aggregateRowsQueries = new ArrayList<SelectQuery>();
		// One query is produced per row definition, in the same order. Rows that define no
		// aggregate columns yield a null entry, so callers must skip nulls by position.
		List<Map<String, com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction>> rows = queryMapperStore.getQueryMapperRequest().retrievalSchema.getAggregateRowDefinitions();

		for (Map<String, com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction> row : rows) {

			SelectColumns originalSelectColumns = query.getSelectColumns();
			// A union has no select columns of its own, so the first branch's columns are used.
			if ( originalSelectColumns == null || originalSelectColumns.size() == 0 ) {
				List<SelectQuery> selectQueries = query.getSelectQueries();
				if ( selectQueries != null && selectQueries.size() > 0 ) {
					// We are dealing with a union, so use the first select query
					originalSelectColumns = selectQueries.get(0).getSelectColumns();
				}
			}

			// Only a null column list is rejected here; an empty but non-null list passes this
			// check.
			if ( originalSelectColumns == null ) {
				throw new ConnectionBusRuntimeException("Cannot create aggregate query. There are no select columns.");
			}

			SelectColumns aggregateExpressionSelectColumns = new SelectColumns();
			// Collects the subqueries made for paths with more than two elements. They are added
			// to the inner query so the outer aggregate can name them by alias.
			List<SelectColumn> extraSelectColumns = new ArrayList<SelectColumn>();
			for (Map.Entry<String, com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction> aggregateColumn : row.entrySet()) {
				AggregateFunction aggrFunction = convertAggregate(aggregateColumn.getValue()); // Convert system wide to internal
				AggregateExpr aggregateExpression = createAggregateExpr(aggrFunction, aggregateColumn.getKey(), extraSelectColumns);
				aggregateExpressionSelectColumns.addColumns(aggregateExpression);
			}

			// Null is added when the row defines no aggregate columns.
			aggregateRowsQueries.add( createAggregateQuery(query, extraSelectColumns, aggregateExpressionSelectColumns) );
		}

		return aggregateRowsQueries;
	}

	/**
	 * Converts columnPath to a SelectColumn so it can be used in an aggregate expression retrieved on the subquery
	 * created in {@link #createAggregateQuery}.
	 *
	 * @param aggregateFunction		The aggregate function.
	 * @param columnPath			The column to aggregate on.
	 * @param extraSelectColumns	Extra subqueries to add to the query.
	 * @return						An AggregateExpr for the given path column.
	 */
	private AggregateExpr createAggregateExpr(AggregateFunction aggregateFunction, String columnPath, List<SelectColumn> extraSelectColumns) {
		SelectColumn exprToAggregate;

		SelectColumn selectColumn = queryMapperStore.getSelectColumn(columnPath);
		// Reusing the existing column means the outer query reads it by its unique name through
		// the subquery alias.
		if ( selectColumn != null ) {
			// A select column has already been created for this path, this may be one of the defined select column paths
			// in the original query or a column that is already used.
			exprToAggregate = new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + "." + selectColumn.getUniqueName());
		} else {
			SelectorLocation orgColumnPath = new SelectorLocation(columnPath);
			orgColumnPath.setLocationSplitter( new ColumnPathLocationSplitter( queryMapperStore.getCore() ) );

			// More than two path elements means the value lies beyond the current object, so it is
			// computed by its own subquery column.
			if ( orgColumnPath.size() > 2 ) {
				// We have to create a new subquery since the column path does not contain only the current object
				SubQuery columnPathSubQuery = new SubqueryForAssociatedAttributeCreator(queryMapperStore).create(orgColumnPath, aggregateFunction);
				columnPathSubQuery.setAlias( queryMapperStore.getMapper().getDatabaseName("aggr" + queryMapperStore.getNewUniqueId(), 1) );
				extraSelectColumns.add( columnPathSubQuery );

				// The outer aggregate reads that subquery's result through its alias inside AGGR1.
				exprToAggregate =  new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + "." + columnPathSubQuery.getAlias());
			} else {
				// We can use this column in the aggregate query
				exprToAggregate = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, orgColumnPath, JoinOperator.JoinOperatorType.LEFT_OUTER).getLocation();
				if ( exprToAggregate instanceof SelectorLocation ) {
					SelectorLocation selectorExprToAggregagate = (SelectorLocation) exprToAggregate;
					// A two-element "table.column" location would point at a table the outer query
					// cannot see, so it is rebased onto AGGR1. Longer or non-selector expressions
					// are left unchanged.
					if ( selectorExprToAggregagate.getElements().length == 2 ) {
						// We need to convert this to a reference on the aggregate subquery
						selectorExprToAggregagate.setName(AGGREGATE_SUBQUERY_ALIAS + "." + selectorExprToAggregagate.getLastElement());
					}
				}
			}
		}

		// Adjust the expression to the aggregate function
		exprToAggregate = checkValidityOfExprToAggregate(exprToAggregate, aggregateFunction);

		return new AggregateExpr(aggregateFunction, exprToAggregate);
	}

	/**
	 * Checks if the expression to aggregate is functional.
	 *
	 * @param exprToAggregate		The expression to aggregate.
	 * @param aggregateFunction		The aggregate function.
	 * @return						The expression to use in the aggregate.
	 */
	private SelectColumn checkValidityOfExprToAggregate(SelectColumn exprToAggregate, AggregateFunction aggregateFunction) {
		// For COUNT the expression must be a SelectorLocation, otherwise the cast throws; renaming
		// it to "*" makes it count every row of the subquery.
		switch ( aggregateFunction ) {
		case COUNT:
			((SelectorLocation) exprToAggregate).setName("*");
			break;

		case AVG:
			// Float and Decimal pass unchanged. Any other type, including a null primitive type,
			// is wrapped in CAST(expr AS FLOAT).
			if ( !IMetaPrimitive.PrimitiveType.Float.equals( exprToAggregate.getPrimitiveType() ) &&
				 !IMetaPrimitive.PrimitiveType.Decimal.equals( exprToAggregate.getPrimitiveType() )
			) {
				// An aggregate function containing an expression must act on a float. If it isn't, we make a cast.
				ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
				castFunction.addItem(exprToAggregate);
				castFunction.addItem(DataType.FLOAT);
				exprToAggregate = castFunction;
			}
			break;

		case SUM:
		case MAX:
		case MIN:
		default:
			// Nothing to check yet.
		}

		return exprToAggregate;
	}

	/**
	 * Creates the query that will be used to calculate the aggregation on the returned objects query.
	 *
	 * @param originalQuery				The original query to create the aggregate and subquery queries from.
	 * @param extraSelectColumns		Subqueries for aggregation for particular associated attributes. These queries should
	 * 									be added to the subquery.
	 * @param aggregateExpressionSelectColumns Expressions that should be used in the actual aggregate query.
	 * @return							The aggregate query, or null if there are no aggregate expressions.
	 */
	private SelectQuery createAggregateQuery(SelectQuery originalQuery, List<SelectColumn> extraSelectColumns, SelectColumns aggregateExpressionSelectColumns) {
		// SELECT SUM(AGGR1.COLUMN_NAME)
		// FROM		(SELECT	table1.column_name AS COLUMN_NAME
		// 			 FROM	table2
		//			 JOIN	table1 ON table2.column_name = table1.column_name)
		//			 WHERE	...
		//			 GROUP BY ..
		//			 HAVING ..)
		if ( aggregateExpressionSelectColumns.size() == 0 ) {
			// This null becomes the null entry in the list returned by createAggregateRowsQueries.
			return null;
		}

		SelectQuery aggregateQuery = new SelectQuery();
		aggregateQuery.setSelectColumns(aggregateExpressionSelectColumns);

		// Create subquery
		SelectQuery subQuery = copyQueryForInnerUsage(originalQuery, extraSelectColumns, aggregateExpressionSelectColumns);

		SubQuery aggregateSubquery = new SubQuery(subQuery);
		aggregateSubquery.setAlias( AGGREGATE_SUBQUERY_ALIAS );
		FromClause fromLocation = new FromClause(aggregateSubquery);
		aggregateQuery.setFrom(fromLocation);

		return aggregateQuery;
	}

	/**
	 * Returns a copy of the original query, specifically made to use in a subquery. For a normal (non-union)
	 * query, the SELECT columns are kept in the subquery, however for the UNION query, the subqueries are kept
	 * in the subquery, to ensure the UNION is performed first, then the aggregate queries.
	 *
	 * @param originalQuery		The query to copy.
	 * @return					The copied query.
	 */
	private SelectQuery copyQueryForInnerUsage(SelectQuery originalQuery, List<SelectColumn> extraSelectColumns, SelectColumns aggregateExpressionSelectColumns) {
		SelectQuery copiedQuery = new SelectQuery();

		if ( originalQuery.getSelectColumns() != null && originalQuery.getSelectColumns().size() > 0 ) {
			// We need to modify the list columns, so first clone them.
			SelectColumns innerQuerySelectColumns;

			// With a single COUNT and no extra subqueries only the number of rows matters, so the
			// inner query keeps just the first column.
			if ( extraSelectColumns.size() == 0 && aggregateExpressionSelectColumns.size() == 1 && AggregateFunction.COUNT.equals( ((AggregateExpr)aggregateExpressionSelectColumns.get(0)).getAggregateFunction() ) ) {
				// A count is used which gives the same results.
				// TODO One thing has to be looked at! Nested subqueries might make this go wrong.
				innerQuerySelectColumns = new SelectColumns(originalQuery.getSelectColumns().get(0));
			} else {
				innerQuerySelectColumns = originalQuery.getSelectColumns().clone();

				if ( extraSelectColumns.size() > 0 ) {
					// The extra subquery columns are appended after the original columns so each
					// one is selectable under its alias.
					innerQuerySelectColumns.addColumns( extraSelectColumns.toArray(new SelectColumn[extraSelectColumns.size()]) );
				}
			}

			copiedQuery.setSelectColumns(innerQuerySelectColumns);
		} else {
			// We are dealing with a union, so use the subqueries of the original query for the aggregate subquery
			List<SelectQuery> unionSubqueries = new ArrayList<SelectQuery>();
			// Each union branch is copied with the same extra columns and aggregates, so every
			// branch yields matching columns for the outer query. The branch list must not be null
			// here.
			for ( SelectQuery subquery : originalQuery.getSelectQueries() ) {
				unionSubqueries.add( copyQueryForInnerUsage( subquery, extraSelectColumns, aggregateExpressionSelectColumns ) );
			}
			copiedQuery.setSelectQueries(unionSubqueries);
		}

		// FROM, JOIN, WHERE, GROUP BY, HAVING and the distinct and union flags are copied right away.
		copiedQuery.setFrom( originalQuery.getFrom() );
		copiedQuery.setJoin( originalQuery.getJoin() );
		copiedQuery.setWhere( originalQuery.getWhere() );
		copiedQuery.setGroupColumns( originalQuery.getGroupColumns() );
		copiedQuery.setHaving( originalQuery.getHaving() );
		// The distinct and union flags are copied too, so the inner rows match those the original
		// query would return.
		copiedQuery.setDistinct( originalQuery.isDistinct() );
		copiedQuery.setUnion( originalQuery.isUnion() );
		copiedQuery.setUnionAll( originalQuery.isUnionAll() );

		return copiedQuery;
	}

	/**
	 * Converts system wide aggregate functions to internal aggregate functions.
	 *
	 * @param aggregateFunction		The system wide aggregate function.
	 * @return						The internal aggregate function.
	 */
	private static AggregateFunction convertAggregate(com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction aggregateFunction) {
		// A null argument makes this switch throw a NullPointerException; constants not listed
		// here raise a ConnectionBusRuntimeException.
		switch (aggregateFunction) {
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
				throw new ConnectionBusRuntimeException("Unknown aggregate function: '" + aggregateFunction + "'.");
		}
	}
}
