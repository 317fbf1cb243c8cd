/*
 * Renders the query model into SQL Server T-SQL text. It extends the shared OQL renderer with
 * bracket identifier quoting and "+" string concatenation. A non-union query first tries a
 * shortcut that answers an unfiltered single-table ID count from sys.partitions; otherwise render
 * emits select, from, lock hints, joins, where, group by, having, order by and offset/fetch in
 * that order. Overrides adapt dialect points: generated aliases for unnamed aggregates, booleans
 * as 1/0, boolean MIN/MAX through integer casts, conditions used as values wrapped in CASE, time
 * zone aware date parts, and a sequence call. Union parts are wrapped as derived tables, with
 * ordering and paging emitted once for the whole union.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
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
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import scala.Option;

public class SqlServerRenderer extends OqlRenderer {

    private static final String AUTOGEN_ALIAS_PREFIX = "__mx_autogen_";
    /**
     * Shared by every aggregate alias this instance generates and never reset, so names keep
     * rising across queries: the first is __mx_autogen_0, the next __mx_autogen_1. getAndIncrement
     * is atomic, so two callers never receive the same number.
     */
    private final AtomicInteger aliasCounter = new AtomicInteger(0);

    public SqlServerRenderer(SqlServerDataStoreConfigurator sqlServerDataStoreConfigurator) {
        // Square brackets are handed to the superclass as the identifier quote characters, and "+"
        // is set because T-SQL concatenates strings with +.
        super('[', ']', sqlServerDataStoreConfigurator.getMapper());
        setStringOperatorType("+");
    }

    @Override
    public void renderNonUnionQuery(QueryStringBuilder sb, SelectQuery query) throws InvalidQueryException {
        // When the shortcut returns true it has already written the whole statement, so the normal
        // rendering must be skipped to avoid a second SELECT.
        if (this.handleCount(sb, query)) return;

        render(sb, query);
    }

    // A plain COUNT(ID) over a single table is answered from the row counts in sys.partitions.
    private boolean handleCount(QueryStringBuilder sb, SelectQuery query) {
        // All of these must hold: exactly one select column, no offset or limit (values of zero or
        // below count as absent), no join, no grouping and no where clause. If any check fails,
        // nothing is appended and false is returned, so render starts from an untouched builder.
        if (query.getSelectColumns().size() == 1
                && query.getOffset() <= 0
                && query.getLimit() <= 0
                && query.getJoin() == null
                && query.getGroupColumns() == null
                && query.getWhere() == null) {

            SelectColumn selectColumn = query.getSelectColumns().get(0);

            if (selectColumn instanceof AggregateExpr) {
                AggregateExpr aggregate = (AggregateExpr) selectColumn;
                // Only COUNT over a path whose last element equals ID (compared
                // case-insensitively) qualifies. Other aggregates, or COUNT over another
                // attribute, fall through to normal rendering.
                if (aggregate.getExpr() instanceof SelectorLocation &&
                        AggregateFunction.COUNT.equals(aggregate.getAggregateFunction()) &&
                        aggregate.getExpr() instanceof SelectorLocation &&
                        ConnectionBusConstants.ID.equalsIgnoreCase(((SelectorLocation) aggregate.getExpr()).getLastElement())) {
                    FromClause from = query.getFrom();
                    if (from.getElements().size() == 1) {
                        FromClauseElement fromClauseElement = from.getElements().get(0);
                        if (fromClauseElement instanceof FromLocation) {
                            // For a from location named T this emits SELECT SUM(rows)
                            // [__mx_autogen_N] FROM sys.partitions WHERE index_id < 2 AND
                            // object_id = OBJECT_ID('T') GROUP BY object_id. index_id 0 (heap) or
                            // 1 (clustered index) holds each row once, so summing those partitions
                            // gives the table's row count. The name goes between the quotes
                            // exactly as getName returns it.
                            sb.append("SELECT SUM(rows) [" + AUTOGEN_ALIAS_PREFIX + aliasCounter.getAndIncrement() + "]")
                                    .append(System.lineSeparator());
                            sb.append("FROM sys.partitions ").append(System.lineSeparator());
                            sb.append("WHERE index_id < 2 ").append(System.lineSeparator());
                            sb.append("AND object_id = OBJECT_ID('");
                            sb.append(((FromLocation) fromClauseElement).getName());
                            sb.append("') GROUP BY object_id ");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void render(QueryStringBuilder sb, SelectQuery query) throws InvalidQueryException {
        renderSelect(sb, query.isDistinct());

        // Render column list.
        SelectColumns selectColumns = query.getSelectColumns();
        // Under DISTINCT, SQL Server requires every ORDER BY item to appear in the select list.
        // Each missing order field is therefore appended, so SELECT DISTINCT a ... ORDER BY b
        // renders the columns a, b.
        if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
            // Render order bys in SELECT list
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms != null && orderByTerms.size() > 0) {
                SelectColumns columns = null;

                for (OrderByTerm orderByTerm : query.getOrderByTerms()) {
                    SelectColumn field = orderByTerm.getField();
                    // The copy is made lazily, on the first order field not already selected, so
                    // the query's own SelectColumns is never altered. When every field is already
                    // present, the original list is rendered as is.
                    if (!selectColumns.contains(field)) {
                        if (columns == null) {
                            columns = new SelectColumns();

                            // Copy existing select columns
                            for (int i = 0; i < selectColumns.size(); i++) {
                                columns.addColumns(selectColumns.get(i));
                            }

                            selectColumns = columns;
                        }
                        columns.addColumns(field);
                    }
                }
            }
        }

        // selectColumns is either the query's list or the extended copy built above.
        renderSelectColumns(sb, selectColumns);

        // Render FROM part.
        renderFromClause(sb, query.getFrom());

        // The lock hint must come straight after the FROM table reference, because T-SQL table
        // hints attach to that table.
        renderForUpdate(sb, query.getLockType());

        // Render JOIN part.
        renderJoinClause(sb, query.getJoin());

        // Render old-style WHERE statement - if there is any.
        renderWhere(sb, query.getWhere());

        // Render WHERE part.
        renderWhereClause(sb, query.getWhere());

        // Render old-style GROUPBY statement - if there is any.
        renderGroupBy(sb, query.getGroupColumns());

        // Render GROUP BY part.
        renderGroupByTerms(sb, query.getGroupColumns());

        // Render old-style HAVING statement - if there is any.
        renderHaving(sb, query.getHaving());

        // Render HAVING part - if there is any.
        renderWhereClause(sb, query.getHaving());

        // Render old-style ORDERBY statement
        renderOrderBy(sb, query.getOrderByTerms());

        // Render ORDER BY part.
        renderOrderByTerms(sb, query.getOrderByTerms());

        // Render LIMIT/OFFSET statements.
        renderOffsetLimit(query, sb);
    }

    /**
     * Gives every aggregate column without an alias a generated one. SQL Server requires every
     * column of a derived table to be named, such as the U1 wrapper used for union parts. The
     * alias is set on the column object itself, so a later render of the same column reuses it.
     */
    @Override
    protected void renderSelectColumn(QueryStringBuilder sb, SelectColumn selectColumn, boolean isSubExpression)
            throws InvalidQueryException {
        if (selectColumn instanceof AggregateExpr && (selectColumn.getAlias() == null || selectColumn.getAlias().isEmpty())) {
            selectColumn.setAlias(AUTOGEN_ALIAS_PREFIX + aliasCounter.getAndIncrement());
        }

        super.renderSelectColumn(sb, selectColumn, isSubExpression);
    }

    /**
     * Called once after all union parts, so its ORDER BY and OFFSET/FETCH apply to the combined
     * result rather than to one part.
     */
    @Override
    public void renderUnionMainPart(QueryStringBuilder sb, SelectQuery unionPart)
            throws InvalidQueryException {
        // Render ORDER BY part - must belong to whole query
        renderOrderBy(sb, unionPart.getOrderByTerms());

        // Render ORDER BY part.
        renderOrderByTerms(sb, unionPart.getOrderByTerms());

        // Render LIMIT/OFFSET statements - relate to whole query.
        renderOffsetLimit(unionPart, sb);
    }

    /**
     * T-SQL accepts OFFSET/FETCH only after an ORDER BY, so a constant ORDER BY (SELECT NULL) is
     * added when the query has none; it satisfies the syntax without imposing an order. OFFSET is
     * always written once paging applies, even at zero. For example, limit 10 with offset 0 and no
     * ordering gives ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH FIRST 10 ROWS ONLY.
     */
    private void renderOffsetLimit(SelectQuery query, QueryStringBuilder params) {

        // Render LIMIT/OFFSET statements.
        if (query.getOffset() > 0 || query.getLimit() > 0) {
            if (query.getOrderByTerms() == null || query.getOrderByTerms().size() == 0) {
                params.append(" ORDER BY (SELECT NULL) ");
            }

            params.append(" OFFSET ");
            super.renderExpression(params, ValueUnknown.getInstanceWithValue(query.getOffset()));
            params.append(" ROWS ");
            if (query.getLimit() > 0) {
                params.append(" FETCH FIRST ");
                super.renderExpression(params, ValueUnknown.getInstanceWithValue(query.getLimit()));
                params.append(" ROWS ONLY ");

            }
        }
    }


    /**
     * Each union part is rendered as a complete query inside SELECT * FROM ( ... ) AS U1, so its
     * own ORDER BY and paging stay inside the parentheses. The count shortcut can also apply to a
     * part here.
     */
    @Override
    public void renderUnionQueryPart(QueryStringBuilder sb, SelectQuery unionPart)
            throws InvalidQueryException {

        // Render SELECT part ("SELECT column1, column...").
        sb.append("SELECT * FROM (");
        renderNonUnionQuery(sb, unionPart);
        sb.append(") AS U1");

    }

    @Override
    protected void renderExtendedFunction(QueryStringBuilder sb, ExtendedFunction extendedFunction)
            throws InvalidQueryException {
        // For nextvalue the builder is cleared, discarding anything already written, and the whole
        // statement becomes a batch. It declares a bigint variable, executes usp_nextsequencevalue
        // with the sequence name and selects the result. The first argument must be a ValueString;
        // its text goes inside the N'...' literal unchanged.
        if ("nextvalue".equals(extendedFunction.getFunctionName())) {
            sb.clear();
            sb.append("DECLARE @NewSeqVal bigint;");
            sb.append("EXECUTE @NewSeqVal = usp_nextsequencevalue @SeqName=N'");
            sb.append(((ValueString) extendedFunction.getSelectColumnsIterator().next()).getValue());
            sb.append("';");
            sb.append("SELECT @NewSeqVal;");

        } else {
            super.renderExtendedFunction(sb, extendedFunction);
        }
    }

    protected void renderSelectColumnGroupExpression(
            QueryStringBuilder sb,
            SelectColumn selectColumn,
            boolean isCondition,
            boolean renderSortOrder
    ) {

        // A BITAND or BITOR operand is wrapped in a CAST to LONG. The cast takes over the column's
        // operator type so that the parent still renders the bit operator around the new
        // expression.
        if (SelectColumn.OperatorType.BITAND.equals(selectColumn.getOperatorType()) ||
                SelectColumn.OperatorType.BITOR.equals(selectColumn.getOperatorType())) {
            // Special case for BITAND and BITOR: add a cast to LONG to the expression
            ExtendedFunction cast = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
            cast.addItem(selectColumn);
            cast.addItem(DataType.LONG);
            cast.setOperatorType(selectColumn.getOperatorType());

            super.renderSelectColumnGroupExpression(sb, cast, isCondition, renderSortOrder);
        } else {
            super.renderSelectColumnGroupExpression(sb, selectColumn, isCondition, renderSortOrder);
        }
    }

    private void renderToLocalDateTimeExpression(QueryStringBuilder sb, SelectColumn expr, TimeZone tz) throws InvalidQueryException {
        // Only the exact ID "UTC" skips conversion. Any other ID, for instance "Europe/Amsterdam",
        // goes through timeZoneConversion and must map to a Windows zone name.
        if (!tz.getID().equals("UTC")) {
            timeZoneConversion(sb, expr, tz);
        } else {
            this.renderExpression(sb, expr);
        }
    }

    private Option<String> ianaToWindowsTimeZoneName(TimeZone tz) {
        // The converter is a Scala object, reached from Java through its MODULE$ singleton. An
        // empty Option means the IANA ID has no known Windows equivalent.
        return SQLServerTimeZoneConverter$.MODULE$.fromIanaToWindowsTimeZone(tz.getID());
    }

    private void timeZoneConversion(QueryStringBuilder sb, SelectColumn expr, TimeZone tz) throws InvalidQueryException {
        // first re-interpret the time as being in UTC
        this.renderExpression(sb, expr);

        // then convert to the intended time zone
        Option<String> windowsTimeZoneName = ianaToWindowsTimeZoneName(tz);
        if (windowsTimeZoneName.isEmpty()) {
            // The expression has already been appended when this throws, so the builder is left
            // holding a partial fragment.
            throw new ConnectionBusRuntimeException(tz.getID() + " cannot be converted to the correct Windows time zone name.");
        } else {
            // The first AT TIME ZONE marks the stored value as UTC, and the second converts it to
            // the target zone. The result is expr AT TIME ZONE 'UTC' AT TIME ZONE '<Windows
            // name>'.
            sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '");
            sb.append((Object) windowsTimeZoneName.get());
            sb.append("'");
        }
    }


    @Override
    protected void renderDatePartFunction(QueryStringBuilder sb, DatePartType datePartType, SelectColumn expr, TimeZone tz) throws InvalidQueryException {
        // The date part name is resolved before anything is appended, so an unknown part throws
        // without leaving a partial DATEPART( in the builder.
        String datePart = getDatePartTypeString(datePartType);
        sb.append("DATEPART(");
        sb.append(datePart);
        sb.append(", ");
        renderToLocalDateTimeExpression(sb, expr, tz);
        sb.append(')');
    }

    /**
     * Maps each supported part to its T-SQL datepart keyword; any other enum value throws
     * InvalidQueryException. The result for weekday in DATEPART depends on the session's DATEFIRST
     * setting.
     */
    final private String getDatePartTypeString(DatePartType datePartType) throws InvalidQueryException {
        String datePart;
        switch (datePartType) {
            case YEAR:
                datePart = "year";
                break;
            case QUARTER:
                datePart = "quarter";
                break;
            case MONTH:
                datePart = "month";
                break;
            case DAYOFYEAR:
                datePart = "dayofyear";
                break;
            case DAY:
                datePart = "day";
                break;
            case WEEK:
                datePart = "week";
                break;
            case WEEKDAY:
                datePart = "weekday";
                break;
            case HOUR:
                datePart = "hour";
                break;
            case MINUTE:
                datePart = "minute";
                break;
            case SECOND:
                datePart = "second";
                break;
            case MILLISECOND:
                datePart = "millisecond";
                break;
            default:
                throw new InvalidQueryException("Query contains an unknown date part definition: " + datePartType);
        }
        return datePart;
    }

    @Override
    protected void renderDateDiffFunction(QueryStringBuilder sb, DatePartType datePartType, SelectColumn exprA, SelectColumn exprB, TimeZone tz) throws InvalidQueryException {
        // Both operands are converted to the same local zone before comparison, and DATEDIFF
        // counts the datepart boundaries crossed between them.
        String datePart = getDatePartTypeString(datePartType);
        sb.append("DATEDIFF(");
        sb.append(datePart);
        sb.append(", ");
        renderToLocalDateTimeExpression(sb, exprA, tz); // DATEDIFF computes exprB - exprA
        sb.append(", ");
        renderToLocalDateTimeExpression(sb, exprB, tz); // DATEDIFF computes exprB - exprA
        sb.append(')');
    }

    @Override
    protected void renderCaseExpr(QueryStringBuilder sb, CaseExpr caseExpr) throws InvalidQueryException {
        // Simple CASE (with a switch expression) is left to the parent; only the searched form
        // needs T-SQL adjustments.
        if (caseExpr.getSwitchExpr() != null) {
            super.renderCaseExpr(sb, caseExpr);

        } else {
            sb.append("CASE");

            for (CaseExpr.WhenClause clause : caseExpr.getWhenClauses()) {
                SelectColumn whenExpr = clause.getWhenExpr();

                // T-SQL has no boolean values in a WHEN condition, so a bare boolean is rewritten
                // as the comparison value = TRUE, which renders as value = 1 through the boolean
                // override. Its operator type is copied so any surrounding operator still renders.
                if (whenExpr instanceof ValueBoolean) {
                    WhereTerm newWhenExpr = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                    newWhenExpr.setOperatorType(whenExpr.getOperatorType());
                    newWhenExpr.setLeftElementField(whenExpr);
                    newWhenExpr.setRightElementField(ValueBoolean.getInstanceTrue());
                    whenExpr = newWhenExpr;
                }
                // QueryStringBuilder.append returns the builder, which lets the keyword and the
                // expression go into the same call.
                renderExpression(sb.append(" WHEN "), whenExpr);
                renderExpression(sb.append(" THEN "), clause.getThenExpr());
            }

            // Without an ELSE branch, SQL yields NULL for rows that match no WHEN.
            if (caseExpr.getElseExpr() != null) {
                renderExpression(sb.append(" ELSE "), caseExpr.getElseExpr());
            }

            sb.append(" END");
        }
    }

    @Override
    protected void renderLengthFunctionName(QueryStringBuilder sb) {
        // T-SQL names the string length function LEN, and it ignores trailing spaces.
        sb.append("LEN");
    }

    @Override
    protected void renderLeftFunction(QueryStringBuilder sb, ExtendedFunction extendedFunction)
            throws InvalidQueryException {
        // Render to: "LEFT(field, count)"
        sb.append("LEFT(");

        // Exactly two arguments are read in order: the string, then the character count. Fewer
        // than two makes next() throw NoSuchElementException.
        ListIterator<SelectColumn> i = extendedFunction.getSelectColumnsIterator();

        SelectColumn expr = i.next();
        SelectColumn lengthExpr = i.next();

        renderExpression(sb, expr);
        sb.append(", ");
        renderExpression(sb, lengthExpr);

        sb.append(')');
    }

    @Override
    protected void renderExpression(QueryStringBuilder sb, ValueBoolean booleanExpr) {
        // Booleans are rendered as 1 or 0.
        sb.append(booleanExpr.getValue() ? 1 : 0);
    }

    @Override
    protected void renderExpression(QueryStringBuilder params, AggregateExpr aggregateExpr) throws InvalidQueryException {
        // SQL Server rejects MIN and MAX on bit operands. Boolean MIN/MAX therefore aggregates
        // over an integer cast and casts the result back, for example CAST(MAX(CAST(x AS
        // <integer>)) AS <boolean>). All other combinations use the parent rendering.
        if (!IMetaPrimitive.PrimitiveType.Boolean.equals(aggregateExpr.getExpr().getPrimitiveType())
                || !(AggregateFunction.MIN.equals(aggregateExpr.getAggregateFunction())
                || AggregateFunction.MAX.equals(aggregateExpr.getAggregateFunction())))
            super.renderExpression(params, aggregateExpr);
        else {
            // Boolean MIN/MAX: aggregate over an INTEGER cast and cast the result back to BOOLEAN.
            params.append("CAST(");
            params.append(aggregateExpr.getAggregateFunction().toString());
            params.append('(');

            // DISTINCT stays inside the aggregate parentheses, ahead of the inner cast.
            if (aggregateExpr.mustDistinctAggregate()) {
                params.append("DISTINCT ");
            }
            params.append("CAST(");
            this.renderExpression(params, aggregateExpr.getExpr());
            params.append(" AS ");
            renderCastDataType(params, DataType.INTEGER);
            params.append(")) AS ");
            renderCastDataType(params, DataType.BOOLEAN);
            params.append(')');
        }
    }

    /**
     * Each rendered command is followed by a GO line, the batch separator used by SQL Server
     * tools. The list is twice as long as the input, and empty input gives an empty list.
     */
    @Override
    public List<String> getAllRenderedQueries(List<SQLCommand> listOfCommands) {
        List<String> listOfQueries = new ArrayList<>();
        for (SQLCommand command : listOfCommands) {
            listOfQueries.add(this.getRenderedQuery(command));
            listOfQueries.add("GO");
        }
        return listOfQueries;
    }


    @Override
    public String escapeValue(String value) {
        // Each [ is prefixed with a backslash and every other character is kept, so a[b becomes
        // a\[b.
        return value.replace("[", "\\[");
    }


    @Override
    protected boolean renderWhereTermLeftExpression(QueryStringBuilder sb, WhereTerm wt)
            throws InvalidQueryException {
        // A condition used as the left operand of a comparison is turned into a value with CASE
        // WHEN cond THEN 1 ELSE 0 END, because T-SQL cannot compare a predicate directly. The
        // parent's return flag is passed through unchanged.
        boolean needChecks = (wt.getLeftElementField()) instanceof WhereClauseItem;
        if (needChecks) {
            sb.append("(CASE WHEN ");
        }

        boolean requiresFunction = super.renderWhereTermLeftExpression(sb, wt);

        if (needChecks) {
            sb.append(" THEN 1 ELSE 0 END)");
        }

        return requiresFunction;
    }

    @Override
    protected void renderWhereTermRightExpression(QueryStringBuilder sb, WhereTerm wt)
            throws InvalidQueryException {
        // Mirrors the left-side handling, so a condition on either side of a comparison becomes 1
        // or 0.
        boolean needChecks = (wt.getRightElementField()) instanceof WhereClauseItem;
        if (needChecks) {
            sb.append("(CASE WHEN ");
        }

        super.renderWhereTermRightExpression(sb, wt);

        if (needChecks) {
            sb.append(" THEN 1 ELSE 0 END)");
        }
    }

    private void renderForUpdate(QueryStringBuilder builder, GetRequest.LockType lockType) {
        // No hint is written unless the lock type asks for update locking. UPDLOCK takes update
        // locks and ROWLOCK asks for row-level granularity. READPAST, added only when locks may be
        // skipped, makes the query pass over rows other transactions hold locked instead of
        // waiting for them.
        if (lockType.lockForUpdate()) {
            if (lockType.skipsLocksIfPossible()) {
                builder.append(" WITH (UPDLOCK, ROWLOCK, READPAST)");
            } else {
                builder.append(" WITH (UPDLOCK, ROWLOCK)");
            }
        }
    }
}
