/*
 * Turns OQL SelectQuery trees into T-SQL, using brackets around identifiers and + for string
 * concatenation. A non-union query takes one of three paths: a bare single-table COUNT becomes a
 * row-count lookup in sys.partitions, a positive offset wraps the query in a ROW_NUMBER() derived
 * table, and otherwise a limit becomes TOP. Union results reuse the same ROW_NUMBER wrapping
 * around the already rendered union text. Date functions can wrap their operands in a server-side
 * local-time function, switched by a static flag that all instances share. Other overrides adapt
 * booleans, CASE, LEN, LEFT, bitwise grouping and sequence calls.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.connections.jdbc.rendering.renderSnippets.ISelectorLocationRenderer;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.SystemUtils;

public class SQLServerRenderer extends OQLRenderer {

	/**
	 * Static, so setHasClrDateTimeFunction changes date rendering for every instance; while it
	 * stays false, date parts are taken from the stored values unchanged.
	 */
	private static boolean hasClrDateTimeFunction = false;
	public static final String TO_LOCAL_DATE_TIME_FUNCTION_NAME = "mx_toLocalDateTime";

	public SQLServerRenderer(Mapper mapper) {
		super('[', ']', mapper);
		setStringOperatorType("+");
	}

	/**
	 * Special function for counting in MS SQL
	 *
	 */
	@Override
	public void renderNonUnionQuery(IContext context, QueryStringBuilder query, SelectQuery nonUnionQuery) throws InvalidQueryException {
		// The count shortcut is tried first; only if it does not apply is the query rendered
		// normally.
		if (!handleCount(query, nonUnionQuery)) {
			// If offset is larger than 0, this function must render row_number function to apply the offset
			if (nonUnionQuery.getOffset() > 0) {
				render(query, nonUnionQuery, context);
			} else {
				OrderByTerms orderTerms = nonUnionQuery.getOrderByTerms();
				// Flags: ORDER BY is emitted only when terms exist, select columns are rendered
				// normally (no alias mode), and rowNum mode lets a positive limit become TOP.
				render(query, nonUnionQuery, orderTerms != null && orderTerms.size() > 0, false, true, context);
			}
		}
	}

	private boolean handleCount(final QueryStringBuilder query, final SelectQuery nonUnionQuery) {
		boolean handled = false;
		// The shortcut needs exactly one select column, no offset, limit, join, grouping or where.
		// For example "COUNT(x) FROM Orders" becomes SUM(rows) over sys.partitions for object
		// 'Orders', where index_id < 2 picks the heap or clustered index so each row is counted
		// once.
		if (nonUnionQuery.getSelectColumns().size() == 1 && nonUnionQuery.getOffset() <= 0 && nonUnionQuery.getLimit() <= 0
				&& nonUnionQuery.getJoin() == null && nonUnionQuery.getGroupColumns() == null && nonUnionQuery.getWhere() == null) {

			SelectColumn selectColumn = nonUnionQuery.getSelectColumns().get(0);
			if (selectColumn instanceof AggregateExpr) {
				AggregateExpr aggregateExpr = (AggregateExpr) selectColumn;
				if (aggregateExpr.getExpr() instanceof SelectorLocation && AggregateFunction.COUNT.equals(aggregateExpr.getAggregateFunction())
						&& aggregateExpr.getExpr() instanceof SelectorLocation) {
					// A DISTINCT count qualifies only when the counted path ends in "id", compared
					// without regard to case; a non-distinct count always passes this test.
					if (!aggregateExpr.mustDistinctAggregate() || "id".equalsIgnoreCase(((SelectorLocation) aggregateExpr.getExpr()).getLastElement())) {
						FromClause fromClause = nonUnionQuery.getFrom();
						if (fromClause.getElements().size() == 1) {
							FromClauseElement fromClauseElement = fromClause.getElements().get(0);
							if (fromClauseElement instanceof FromLocation) {
								query.append("SELECT SUM(rows)").append(SystemUtils.LINE_SEPARATOR);
								query.append("FROM sys.partitions ").append(SystemUtils.LINE_SEPARATOR);
								query.append("WHERE index_id < 2 ").append(SystemUtils.LINE_SEPARATOR);
								query.append("AND OBJECT_NAME(object_id) = '");
								query.append(((FromLocation) fromClauseElement).getName());
								query.append("' ");
								query.append("GROUP BY object_id ");
								handled = true;
							}
						}
					}
				}
			}
		}
		return handled;
	}

	/**
	 * addLimit controls the trailing ORDER BY, orderByAsAlias makes columns expose names for an
	 * outer ROW_NUMBER, and rowNum allows TOP; the offset path passes false, true and false.
	 */
	private void render(QueryStringBuilder query, SelectQuery nonUnionQuery, boolean addLimit, boolean orderByAsAlias, boolean rowNum, IContext context) throws InvalidQueryException {
		renderSelect(query, nonUnionQuery.isDistinct());
		// In the offset path rowNum is false, so no TOP is written here; renderPostPart applies
		// the limit through _ROWNUMBER instead.
		if (rowNum && nonUnionQuery.getLimit() > 0) {
			query.append("TOP (").append(nonUnionQuery.getLimit()).append(") ");
		}
		if (orderByAsAlias) {
			renderSelectColumns2005OrderBy(query, nonUnionQuery.getSelectColumns(), context);
		} else {
			renderSelectColumns(context, query, nonUnionQuery.getSelectColumns());
		}

		// Order fields missing from the select list are appended to it: the outer ROW_NUMBER can
		// only order by names the inner query exposes, and SQL Server requires SELECT DISTINCT
		// ORDER BY items to appear in the select list.
		if (orderByAsAlias || (nonUnionQuery.isDistinct() && rowNum)) {
			OrderByTerms orderBy = nonUnionQuery.getOrderByTerms();
			if (orderBy != null && orderBy.size() > 0) {
				SelectColumns orderByColumns = null;
				SelectColumns selectColumns = nonUnionQuery.getSelectColumns();
				for (OrderByTerm orderByTerm : nonUnionQuery.getOrderByTerms()) {
					SelectColumn orderByColumn = orderByTerm.getField();
					if (!selectColumns.contains(orderByColumn)) {
						if (orderByColumns == null) {
							orderByColumns = new SelectColumns();
						}
						// An unaliased subquery is copied and given the alias "o" plus the
						// original's hash code, the same name renderPrePart writes for that field;
						// the copy leaves the query's own term unchanged.
						if (orderByColumn instanceof SubQuery && orderByColumn.getAlias() == null) {
							SubQuery copy = new SubQuery(((SubQuery) orderByColumn).getQuery());
							copy.setOperatorType(orderByColumn.getOperatorType());
							copy.setAlias("o" + orderByColumn.hashCode());
							orderByColumn = copy;
						}
						orderByColumns.addColumns(orderByColumn);
					}
				}
				if (orderByColumns != null) {
					renderComa(query);
					if (orderByAsAlias) {
						renderSelectColumns2005OrderBy(query, orderByColumns, context);
					} else {
						renderSelectColumns(context, query, orderByColumns);
					}
				}
			}
		}

		renderFromClause(context, query, nonUnionQuery.getFrom());
		renderJoinClause(context, query, nonUnionQuery.getJoin());
		renderWhere(query, nonUnionQuery.getWhere());
		renderWhereClause(context, query, nonUnionQuery.getWhere());
		renderGroupBy(query, nonUnionQuery.getGroupColumns());
		renderGroupByTerms(context, query, nonUnionQuery.getGroupColumns());
		renderHaving(query, nonUnionQuery.getHaving());
		renderWhereClause(context, query, nonUnionQuery.getHaving());

		// ORDER BY is skipped when addLimit is false, as in the offset path, where ordering lives
		// in the OVER clause instead.
		if (addLimit) {
			renderOrderBy(query, nonUnionQuery.getOrderByTerms());
			renderOrderByTerms(context, query, nonUnionQuery.getOrderByTerms());
		}
	}

	/**
	 * Writes the opening "SELECT * FROM (SELECT <names>, ROW_NUMBER() OVER (ORDER BY ...) AS
	 * _ROWNUMBER FROM (" that the caller's inner query follows and renderPostPart closes.
	 */
	private void renderPrePart(QueryStringBuilder query, SelectQuery nonUnionQuery, IContext context) throws InvalidQueryException {
		query.append("SELECT * FROM (");
		renderSelect(query, false);

		SelectColumns selectColumns = getSelectColumns(nonUnionQuery);

		renderSelectColumnsAliases(query, selectColumns);
		query.append(", ROW_NUMBER() OVER (");

		OrderByTerms orderBy = nonUnionQuery.getOrderByTerms();
		// ROW_NUMBER needs an ORDER BY, so without order terms the first select column is used, by
		// its alias or else by its name; a first column with neither kind of name throws.
		if (orderBy == null || orderBy.size() == 0) {
			orderBy = new OrderByTerms();
			SelectColumn columnForOrder = selectColumns.get(0);
			SelectorLocation orderColumn = null;
			if (columnForOrder.getAlias() != null) {
				orderColumn = new SelectorLocation(columnForOrder.getAlias());
			} else if (columnForOrder instanceof SelectorLocation) {
				SelectorLocation selectColumn = (SelectorLocation) columnForOrder;
				orderColumn = new SelectorLocation(selectColumn.getName());
			} else {
				throw new ConnectionBusRuntimeException("Limiting results in SQL Server isn't supported for this type union queries.");
			}
			orderBy.addTerm(new OrderByTerm(orderColumn));
		}
		renderOrderBy(query, orderBy);
		// Order fields are written as the names the inner query exposes: the alias, a one-element
		// path as is, a two-element path joined with '$', or "o" plus hash code for a subquery.
		// Paths of any other length write nothing.
		renderOrderByTerms(context, query, new ISelectorLocationRenderer() {

			@Override
			public void renderOrderByTermField(IContext context, QueryStringBuilder query, SelectColumn field) throws InvalidQueryException {
				if (field.getAlias() != null) {
					renderIdentifier(query, field.getAlias());
				} else {
					if (field instanceof SelectorLocation) {
						SelectorLocation col = (SelectorLocation) field;
						switch (col.size()) {
						case 1:
							renderIdentifier(query, col.get(0));
							break;
						case 2:
							renderIdentifier(query, col.get(0) + '$' + col.get(1));
							break;
						}
					} else if (field instanceof SubQuery) {
						renderIdentifier(query, "o" + field.hashCode());
					} else {
						throw new InvalidQueryException("Unknown type of order by expression: '" + field + "'");
					}
				}
			}
		}, orderBy, false);

		query.append(") AS _ROWNUMBER ");
		query.append("FROM (");
	}

	private void renderPostPart(QueryStringBuilder query, SelectQuery nonUnionQuery) {
		// Closes the numbering level _T1 and the outer level _T2, then filters on _ROWNUMBER. This
		// is reached only when the offset or the limit is positive.
		query.append(") AS _T1) AS _T2 WHERE");

		long offset = nonUnionQuery.getOffset();
		long limit = nonUnionQuery.getLimit();

		// ROW_NUMBER starts at 1, so offset 20 with limit 10 gives "_ROWNUMBER >= 21 AND
		// _ROWNUMBER < 31", which keeps rows 21 to 30.
		if (nonUnionQuery.getOffset() > 0) {
			query.append(" _ROWNUMBER >= ");
			query.append(nonUnionQuery.getOffset() + 1);
			if (limit > 0) {
				query.append(" AND");
			}
		}
		if (limit > 0) {
			query.append(" _ROWNUMBER < ");
			// A negative offset counts as 0 for the upper bound, so offset -1 with limit 5 gives
			// "_ROWNUMBER < 6".
			query.append(((offset < 0) ? 0 : offset) + 1 + limit);
		}
	}

	private void render(QueryStringBuilder query, SelectQuery nonUnionQuery, IContext context) throws InvalidQueryException {
		renderPrePart(query, nonUnionQuery, context);

		boolean isOrderBySet = true;
		// In alias mode the inner select exposes names the wrapper can reference; no TOP and no
		// trailing ORDER BY are written.
		render(query, nonUnionQuery, false, isOrderBySet, false, context);

		renderPostPart(query, nonUnionQuery);
	}

	protected void renderSelectColumns2005OrderBy(QueryStringBuilder query, SelectColumns columns, IContext context) throws InvalidQueryException {
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				SelectColumn col = columns.get(i);
				// A comma is written before every column that is not equal to the first one.
				if (!col.equals(columns.get(0))) {
					renderComa(query);
				}
				renderSelectColumn2005OrderBy(query, col, context);
			}
		}
	}

	/**
	 * Besides an explicit alias, a two-element path is aliased "a$b" so outer levels can name it;
	 * a one-element path keeps its own column name.
	 */
	protected void renderSelectColumn2005OrderBy(QueryStringBuilder query, SelectColumn col, IContext context) throws InvalidQueryException {
		renderExpression(context, query, col);
		if (col.getAlias() != null) {
			query.append(' ');
			renderIdentifier(query, col.getAlias());
		} else {
			if (col instanceof SelectorLocation) {
				SelectorLocation selectorCol = (SelectorLocation) col;
				if (selectorCol.size() == 2) {
					query.append(" ");
					renderIdentifier(query, (selectorCol.get(0) + '$' + selectorCol.get(1)));
				}
			}
		}
	}

	protected void renderSelectColumnsAliases(QueryStringBuilder query, SelectColumns columns) {
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				SelectColumn col = columns.get(i);
				if (!col.equals(columns.get(0))) {
					renderComa(query);
				}
				renderSelectColumnAlias(query, col);
			}
		}
	}

	/**
	 * Writes only the name of each column for the wrapper's select list, so it must match what the
	 * inner query exposes; an unaliased column that is not a path throws.
	 */
	protected void renderSelectColumnAlias(QueryStringBuilder query, SelectColumn col) {
		if (col.getAlias() != null) {
			renderIdentifier(query, col.getAlias());
		} else {
			if (col instanceof SelectorLocation) {
				SelectorLocation selectorCol = (SelectorLocation) col;
				switch (selectorCol.size()) {
				case 1:
					renderIdentifier(query, selectorCol.get(0));
					break;
				case 2:
					renderIdentifier(query, selectorCol.get(0) + '$' + selectorCol.get(1));
					break;
				}
			} else {
				throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an aggregate or another function. "
						+ "Specify an alias for this select column.");
			}
		}
	}

	/**
	 * A union wrapper may have no select columns of its own; then the first branch's columns are
	 * used, since union output columns take their names from the first branch.
	 */
	private SelectColumns getSelectColumns(SelectQuery nonUnionQuery) {
		SelectColumns result = nonUnionQuery.getSelectColumns();
		if (result == null && nonUnionQuery.isUnion()) {
			List<? extends SelectQuery> selectQueries = nonUnionQuery.getSelectQueries();
			if (selectQueries != null && selectQueries.size() > 0) {
				result = selectQueries.get(0).getSelectColumns();
			}
		}
		return result;
	}

	@Override
	public void renderUnionMainPart(IContext context, QueryStringBuilder innerQuery, SelectQuery unionRenderInfo) throws InvalidQueryException {
		OrderByTerms orderBy = unionRenderInfo.getOrderByTerms();
		if (orderBy != null && orderBy.size() > 0) {
			// Ordering without paging just appends ORDER BY. With paging, the pre-part is rendered
			// separately and inserted at position 0 of the finished union text, and the post-part
			// is appended.
			if (unionRenderInfo.getOffset() <= 0 && unionRenderInfo.getLimit() <= 0) {
				renderOrderBy(innerQuery, unionRenderInfo.getOrderByTerms());
				renderOrderByTerms(context, innerQuery, unionRenderInfo.getOrderByTerms());
			} else {
				QueryStringBuilder prepart = new QueryStringBuilder();
				renderPrePart(prepart, unionRenderInfo, context);
				innerQuery.insert(0, prepart);
				renderPostPart(innerQuery, unionRenderInfo);
			}
		} else if (unionRenderInfo.getOffset() > 0 || unionRenderInfo.getLimit() > 0) {
			QueryStringBuilder prepart = new QueryStringBuilder();
			renderPrePart(prepart, unionRenderInfo, context);
			innerQuery.insert(0, prepart);
			renderPostPart(innerQuery, unionRenderInfo);
		}
	}

	@Override
	public void renderUnionQueryPart(IContext context, QueryStringBuilder unionPartQuery, SelectQuery queryPart) throws InvalidQueryException {
		// Each branch sits in its own derived table U1, so its TOP and ORDER BY stay local; T-SQL
		// does not accept ORDER BY directly on a UNION member.
		unionPartQuery.append("SELECT * FROM (");
		renderNonUnionQuery(context, unionPartQuery, queryPart);
		unionPartQuery.append(") AS U1");
	}

	@Override
	protected void renderExtendedFunction(IContext context, QueryStringBuilder query, ExtendedFunction extendedFunction) throws InvalidQueryException {
		// A nextvalue call discards everything already rendered and writes a batch that runs
		// usp_nextsequencevalue and selects the result. Its first argument must be a ValueString
		// holding the sequence name.
		if ("nextvalue".equals(extendedFunction.getFunctionName())) {
			query.delete(0, query.length());
			query.append("DECLARE @NewSeqVal bigint;");
			query.append("EXECUTE @NewSeqVal = usp_nextsequencevalue @SeqName=N'");
			SelectColumn param = extendedFunction.getSelectColumnsIterator().next();
			query.append(((ValueString) param).getValue());
			query.append("';");
			query.append("SELECT @NewSeqVal;");
		} else {
			super.renderExtendedFunction(context, query, extendedFunction);
		}
	}

	@Override
	protected void renderSelectColumnGroupExpression(IContext context, QueryStringBuilder query, SelectColumn col, boolean isAggregate, boolean isGroupByTerm) {
		// A BITAND or BITOR column is wrapped in a CAST to the LONG data type that keeps the
		// column's operator type, then handed to the base rendering.
		if (SelectColumn.OperatorType.BITAND.equals(col.getOperatorType()) || SelectColumn.OperatorType.BITOR.equals(col.getOperatorType())) {
			ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
			castFunction.addItem(col);
			castFunction.addItem(DataType.LONG);
			castFunction.setOperatorType(col.getOperatorType());

			super.renderSelectColumnGroupExpression(context, query, castFunction, isAggregate, isGroupByTerm);
		} else {
			super.renderSelectColumnGroupExpression(context, query, col, isAggregate, isGroupByTerm);
		}
	}

	private void renderToLocalDateTimeExpression(QueryStringBuilder query, SelectColumn col, IContext context) throws InvalidQueryException {
		// When the flag is set, the expression becomes "[dbo].[mx_toLocalDateTime](expr, 'zone')",
		// where zone is the ID of the session time zone from the context.
		if (hasClrDateTimeFunction) {
			query.append("[dbo].[").append(TO_LOCAL_DATE_TIME_FUNCTION_NAME).append("](");
		}

		renderExpression(context, query, col);

		if (hasClrDateTimeFunction) {
			String sessionTimeZoneString = TimeZoneUtil.getSessionTimeZone(context).getID();
			renderComa(query);
			query.append(" '").append(sessionTimeZoneString).append("')");
		}
	}

	@Override
	protected void renderDatePartFunction(IContext context, QueryStringBuilder query, DatePartType datePartType, SelectColumn subExpression)
			throws InvalidQueryException {
		String part = getDatePartTypeString(datePartType);
		query.append("DATEPART(");
		query.append(part);
		query.append(", ");
		renderToLocalDateTimeExpression(query, subExpression, context);
		query.append(')');
	}

	/**
	 * Maps each date part to its DATEPART keyword; any other constant falls past the switch and
	 * throws.
	 */
	private String getDatePartTypeString(DatePartType datePartType) throws InvalidQueryException {
		switch (datePartType) {
		case YEAR:
			return "year";
		case QUARTER:
			return "quarter";
		case MONTH:
			return "month";
		case DAYOFYEAR:
			return "dayofyear";
		case DAY:
			return "day";
		case WEEK:
			return "week";
		case WEEKDAY:
			return "weekday";
		case HOUR:
			return "hour";
		case MINUTE:
			return "minute";
		case SECOND:
			return "second";
		case MILLISECOND:
			return "millisecond";
		}
		throw new InvalidQueryException("Query contains an unknown date part definition: " + datePartType);
	}

	@Override
	protected void renderDateDiffFunction(IContext context, QueryStringBuilder query, DatePartType datePartType, SelectColumn lhsColumn, SelectColumn rhsColumn)
			throws InvalidQueryException {
		String part = getDatePartTypeString(datePartType);
		query.append("DATEDIFF(");
		query.append(part);
		query.append(", ");
		renderToLocalDateTimeExpression(query, lhsColumn, context);
		query.append(", ");
		renderToLocalDateTimeExpression(query, rhsColumn, context);
		query.append(')');
	}

	@Override
	protected void renderCaseExpr(IContext context, QueryStringBuilder query, CaseExpr caseExpr) throws InvalidQueryException {
		if (caseExpr.getSwitchExpr() != null) {
			super.renderCaseExpr(context, query, caseExpr);
			return;
		}

		query.append("CASE");
		for (CaseExpr.WhenClause clause : caseExpr.getWhenClauses()) {
			SelectColumn whenExpr = clause.getWhenExpr();
			if (whenExpr instanceof ValueBoolean) {
				WhereTerm whenExprTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
				whenExprTerm.setOperatorType(whenExpr.getOperatorType());
				whenExprTerm.setLeftElementField(whenExpr);
				whenExprTerm.setRightElementField(ValueBoolean.getInstanceTrue());
				whenExpr = whenExprTerm;
			}
			renderExpression(context, (QueryStringBuilder) query.append(" WHEN "), whenExpr);
			renderExpression(context, (QueryStringBuilder) query.append(" THEN "), clause.getThenExpr());
		}
		if (caseExpr.getElseExpr() != null) {
			renderExpression(context, (QueryStringBuilder) query.append(" ELSE "), caseExpr.getElseExpr());
		}
		query.append(" END");
	}

	@Override
	protected void renderLengthFunctionName(QueryStringBuilder query) {
		// T-SQL names the string length function LEN.
		query.append("LEN");
	}

	@Override
	protected void renderLeftFunction(IContext context, QueryStringBuilder query, ExtendedFunction function) throws InvalidQueryException {
		query.append("LEFT(");
		// Reads the first two arguments in order: the field, then the character count.
		ListIterator<SelectColumn> selectColumns = function.getSelectColumnsIterator();
		SelectColumn fieldColumn = selectColumns.next();
		SelectColumn lengthColumn = selectColumns.next();
		renderExpression(context, query, fieldColumn);
		query.append(", ");
		renderExpression(context, query, lengthColumn);
		query.append(')');
	}

	@Override
	protected void renderExpression(QueryStringBuilder query, ValueBoolean expr) {
		// Booleans are written as 1 or 0, since the mapper stores them as bit.
		query.append(expr.getValue() ? 1 : 0);
	}

	@Override
	protected void renderExpression(IContext context, QueryStringBuilder query, AggregateExpr expr) throws InvalidQueryException {
		// SQL Server cannot apply MIN or MAX to bit, so the value is cast to the INTEGER type,
		// aggregated (keeping any DISTINCT), and cast back to the BOOLEAN type.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(expr.getExpr().getPrimitiveType())
				&& (AggregateFunction.MIN.equals(expr.getAggregateFunction()) || AggregateFunction.MAX.equals(expr.getAggregateFunction()))) {
			query.append("CAST(");
			query.append(expr.getAggregateFunction().toString());
			query.append('(');
			if (expr.mustDistinctAggregate()) {
				query.append("DISTINCT ");
			}
			query.append("CAST(");
			renderExpression(context, query, expr.getExpr());
			query.append(" AS ");
			renderCastDataType(query, DataType.INTEGER);
			query.append(")) AS ");
			renderCastDataType(query, DataType.BOOLEAN);
			query.append(')');
			return;
		}

		super.renderExpression(context, query, expr);
	}

	/**
	 * Sets whether date part and date diff expressions are converted to local time with the mx_toLocalDateTime function.
	 * @param hasClrDateTimeFunction true if the mx_toLocalDateTime function is available on the server
	 */
	public static void setHasClrDateTimeFunction(boolean hasClrDateTimeFunction) {
		SQLServerRenderer.hasClrDateTimeFunction = hasClrDateTimeFunction;
	}

	@Override
	public List<String> getAllRenderedQueries(List<SQLCommand> sqlCommandsList) {
		List<String> result = new ArrayList<>();
		for (SQLCommand command : sqlCommandsList) {
			result.add(getRenderedQuery(command));
			result.add("GO");
		}
		return result;
	}

}
