/*
 * Turns an OQL SelectQuery into MySQL SQL text appended to a QueryStringBuilder, quoting
 * identifiers with backticks and relying on the inherited OqlRenderer for most clauses and
 * expressions. A non-union query is rendered as its select list, from, join, where, group by and
 * having, then order by and limit. For unions, each part is a parenthesised non-union query and
 * the main part adds the outer order by and limit. Date parts, date differences, casts, booleans,
 * integer averages and the sequence function "nextvalue" get MySQL forms. The class-wide time zone
 * flag is false until setHasTimeZoneInfo is called, and while false, date extraction uses the raw
 * stored value.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.languages.expressions.AggregateFunction;

/**
 * Renders OQL (Object Query Language) to native MySQL language.
 */
public class MySqlRenderer extends OqlRenderer {
    /**
     * Flag indicating whether time zone info has been loaded into the MySQL database which determines
     * how the {@code DatePart} function is to be rendered.
     */
    private static boolean hasTimeZoneInfo;

    /**
     * Supplies the sequence table and column names used by nextvalue, built from the same mapper
     * that is passed to the superclass.
     */
    private MappingConstants mappingConstants;

    public MySqlRenderer(Mapper mapper) {
        // The backtick serves as both the opening and the closing identifier quote.
        super('`', '`', mapper);
        mappingConstants = new MappingConstants(mapper);
    }

    @Override
    public void renderNonUnionQuery(QueryStringBuilder oql2Sql, SelectQuery selectQuery) throws InvalidQueryException {
        // Order by and limit are rendered after the query body because MySQL expects LIMIT as the
        // last clause.
        renderCleanQuery(selectQuery, oql2Sql);

        renderOrderBy(oql2Sql, selectQuery.getOrderByTerms());
        renderOrderByTerms(oql2Sql, selectQuery.getOrderByTerms());

        renderLimitClause(oql2Sql, selectQuery);
    }

    /**
     * Uses MySQL's "LIMIT offset, count" form and renders nothing when neither value is positive.
     * For example, offset 20 and limit 10 give " LIMIT 20, 10", and limit 5 alone gives " LIMIT
     * 5". Offset 20 with limit 0 gives " LIMIT 20, 9223372036854775807", because a row count must
     * follow the offset.
     */
    private void renderLimitClause(QueryStringBuilder oql2Sql,
            SelectQuery selectQuery) {
        if (selectQuery.getLimit() > 0 || selectQuery.getOffset() > 0) {
            oql2Sql.append(" LIMIT ");
            if (selectQuery.getOffset() > 0) {
                oql2Sql.append(selectQuery.getOffset()).append(", ");
            }
            if (selectQuery.getLimit() > 0) {
                oql2Sql.append(selectQuery.getLimit());
            } else {
                oql2Sql.append(Long.MAX_VALUE);
            }
        }
    }

    private void renderCleanQuery(SelectQuery selectQuery, QueryStringBuilder oql2Sql) throws InvalidQueryException {
        renderSelect(oql2Sql, selectQuery.isDistinct());
        renderSelectColumns(oql2Sql, selectQuery.getSelectColumns(), true);

        // For DISTINCT queries, each ORDER BY field not already selected is appended to the select
        // list, since MySQL can reject ordering a DISTINCT result by a column it does not return.
        if (selectQuery.isDistinct() && selectQuery.getOrderByTerms() != null && selectQuery.getOrderByTerms().size() > 0) {
            OrderByTerms orderByTerms = selectQuery.getOrderByTerms();
            if (orderByTerms != null && orderByTerms.size() > 0) {
                // Created only when a missing field is found, so no comma or extra columns are
                // emitted when every ordered field is already selected.
                SelectColumns additionalSelectColumns = null;
                SelectColumns selected = selectQuery.getSelectColumns();
                for (OrderByTerm term : selectQuery.getOrderByTerms()) {
                    SelectColumn field = term.getField();
                    if (!selected.contains(field)) {
                        if (additionalSelectColumns == null) {
                            additionalSelectColumns = new SelectColumns();
                        }
                        additionalSelectColumns.addColumns(field);
                    }
                }
                if (additionalSelectColumns != null) {
                    renderComa(oql2Sql);
                    renderSelectColumns(oql2Sql, additionalSelectColumns, true);
                }
            }
        }

        renderFromClause(oql2Sql, selectQuery.getFrom());
        renderJoinClause(oql2Sql, selectQuery.getJoin());

        // Each clause is rendered by a keyword call followed by a content call, and HAVING reuses
        // the same condition renderer as WHERE.
        renderWhere(oql2Sql, selectQuery.getWhere());
        renderWhereClause(oql2Sql, selectQuery.getWhere());

        renderGroupBy(oql2Sql, selectQuery.getGroupColumns());
        renderGroupByTerms(oql2Sql, selectQuery.getGroupColumns());

        renderHaving(oql2Sql, selectQuery.getHaving());
        renderWhereClause(oql2Sql, selectQuery.getHaving());
    }

    @Override
    public void renderUnionMainPart(QueryStringBuilder oql2Sql, SelectQuery query) throws InvalidQueryException {
        // Applies to the combined union result, after all parts have been rendered.
        renderOrderBy(oql2Sql, query.getOrderByTerms());
        renderOrderByTerms(oql2Sql, query.getOrderByTerms());
        renderLimitClause(oql2Sql, query);
    }

    @Override
    public void renderUnionQueryPart(QueryStringBuilder oql2Sql, SelectQuery query) throws InvalidQueryException {
        // The parentheses keep each part's own ORDER BY and LIMIT local to that part.
        oql2Sql.append('(');
        renderNonUnionQuery(oql2Sql, query);
        oql2Sql.append(')');
    }

    @Override
    protected void renderExtendedFunction(QueryStringBuilder oql2Sql, ExtendedFunction function)
            throws InvalidQueryException {
        // nextvalue discards everything already rendered into the builder, including any
        // surrounding SELECT. It then emits two statements: an UPDATE that raises the named
        // sequence row's current value through last_insert_id(expr), which stores the new value
        // for the connection, and a SELECT last_insert_id() that reads it back.
        if ("nextvalue".equals(function.getFunctionName())) {
            oql2Sql.delete(0, oql2Sql.length()); // remove function wrapping
            oql2Sql.append(String.format("UPDATE `%s`", mappingConstants.getSequence()));
            // %1$s repeats the first argument, so the column appears twice, e.g. SET `cur` =
            // last_insert_id(`cur` + 1).
            oql2Sql.append(String.format(" SET `%s` = last_insert_id(`%1$s` + 1)", mappingConstants.getSequenceCurrentValue()));
            oql2Sql.append(String.format(" WHERE `%s` = ", mappingConstants.getSequenceName()));
            // The function's first argument is the sequence name and must be a ValueString, or the
            // cast fails.
            renderExpression(oql2Sql, (ValueString) function.getSelectColumnsIterator().next());
            oql2Sql.append(";");
            oql2Sql.append(" SELECT last_insert_id();");
            // Sets result-set position 1 on the builder, since only the second statement, the
            // SELECT, returns the value.
            oql2Sql.setResultSetPosition(1);
        } else {
            super.renderExtendedFunction(oql2Sql, function);
        }
    }

    /**
     * Renders a {@code DatePart} function to native SQL.
     *
     * @param oql2Sql   SQL builder to which the SQL code is to be rendered
     * @param datePart  type of date part to be extracted
     * @param value     value from which the date part is to be extracted
     * @param timeZone  time zone to which the date part is to be converted for extraction
     * @throws InvalidQueryException if a field is used in OQL statement that doesn't exist
     */
    @Override
    protected void renderDatePartFunction(QueryStringBuilder oql2Sql, DatePartType datePart, SelectColumn value, String timeZone) throws InvalidQueryException {
        // Most parts go through EXTRACT with the optional time zone conversion, while DAYOFYEAR,
        // WEEK and WEEKDAY apply MySQL functions to the unconverted value.
        switch (datePart) {
        case YEAR:
            oql2Sql.append("");
            appendDateExtractPart(oql2Sql, "YEAR", value, timeZone);
            break;
        case QUARTER:
            appendDateExtractPart(oql2Sql, "QUARTER", value, timeZone);
            break;
        case MONTH:
            appendDateExtractPart(oql2Sql, "MONTH", value, timeZone);
            break;
        case DAYOFYEAR:
            oql2Sql.append("DAYOFYEAR(");
            renderExpression(oql2Sql, value);
            oql2Sql.append(")");
            break;
        case DAY:
            appendDateExtractPart(oql2Sql, "DAY", value, timeZone);
            break;
        case WEEK:
            oql2Sql.append("WEEKOFYEAR(");
            renderExpression(oql2Sql, value);
            oql2Sql.append(")");
            break;
        case WEEKDAY:
            // MySQL's DAYOFWEEK numbers days from 1 for Sunday to 7 for Saturday.
            oql2Sql.append("DAYOFWEEK(");
            renderExpression(oql2Sql, value);
            oql2Sql.append(")");
            break;
        case HOUR:
            appendDateExtractPart(oql2Sql, "HOUR", value, timeZone);
            break;
        case MINUTE:
            appendDateExtractPart(oql2Sql, "MINUTE", value, timeZone);
            break;
        case SECOND:
            appendDateExtractPart(oql2Sql, "SECOND", value, timeZone);
            break;
        case MILLISECOND:
            // Milliseconds come from the microsecond field divided by 1000 and cast to an integer,
            // e.g. 123000 microseconds gives 123.
            oql2Sql.append("CAST(");
            appendDateExtractPart(oql2Sql, "MICROSECOND", value, timeZone);
            oql2Sql.append(" / 1000 AS SIGNED)");
            break;
        default:
            throw new ConnectionBusRuntimeException("Unknown date part type " + datePart);
        }
    }

    /**
     * Produces EXTRACT(<part> FROM <value>), where the value may be wrapped in a time zone
     * conversion.
     */
    private void appendDateExtractPart(QueryStringBuilder oql2Sql, String datePart, SelectColumn value, String timeZone) throws InvalidQueryException {
        oql2Sql.append("EXTRACT(");
        oql2Sql.append(datePart);
        oql2Sql.append(" FROM ");
        renderDateAsDateWithTimeZone(oql2Sql, value, timeZone);
        oql2Sql.append(')');
    }

    /**
     * With the flag set, the value becomes CONVERT_TZ(value, 'UTC', '<timeZone>'), reading stored
     * values as UTC. MySQL needs its time zone tables loaded for named zones, which is why this is
     * gated. Without the flag, the timeZone argument is ignored.
     */
    private void renderDateAsDateWithTimeZone(QueryStringBuilder oql2Sql, SelectColumn value, String timeZone) throws InvalidQueryException {
        if (hasTimeZoneInfo) {
            oql2Sql.append("CONVERT_TZ(");
        }
        renderExpression(oql2Sql, value);
        if (hasTimeZoneInfo) {
            renderComa(oql2Sql);
            oql2Sql.append("'").append("UTC").append("'");
            renderComa(oql2Sql);
            oql2Sql.append("'").append(timeZone).append("')");
        }
    }

    /**
     * Renders a {@code DateDiff} function to native SQL.
     *
     * @param oql2Sql   SQL builder to which the SQL code is to be rendered
     * @param datePart  type of date part to based on which the difference is to be calculated
     * @param date0     first date value of the difference function
     * @param date1     second date value of the difference function
     * @param timeZone  time zone of the query; not used by this implementation
     * @throws InvalidQueryException if a field is used in OQL statement that doesn't exist
     */
    @Override
    protected void renderDateDiffFunction(QueryStringBuilder oql2Sql, DatePartType datePart, SelectColumn date0, SelectColumn date1, String timeZone) throws InvalidQueryException {
        // All units map onto TIMESTAMPDIFF, and DAYOFYEAR, DAY and WEEKDAY all count whole days.
        // WEEK integer-divides the day count by 7, e.g. 20 days gives 2. MILLISECOND scales
        // microseconds down by 1000.
        switch (datePart) {
        case YEAR:
            renderDateDiffFunction(oql2Sql, "YEAR", date0, date1);
            break;
        case QUARTER:
            renderDateDiffFunction(oql2Sql, "QUARTER", date0, date1);
            break;
        case MONTH:
            renderDateDiffFunction(oql2Sql, "MONTH", date0, date1);
            break;
        case DAYOFYEAR:
        case DAY:
        case WEEKDAY:
            renderDateDiffFunction(oql2Sql, "DAY", date0, date1);
            break;
        case WEEK:
            oql2Sql.append("(");
            renderDateDiffFunction(oql2Sql, "DAY", date0, date1);
            oql2Sql.append(" DIV 7)");
            break;
        case HOUR:
            renderDateDiffFunction(oql2Sql, "HOUR", date0, date1);
            break;
        case MINUTE:
            renderDateDiffFunction(oql2Sql, "MINUTE", date0, date1);
            break;
        case SECOND:
            renderDateDiffFunction(oql2Sql, "SECOND", date0, date1);
            break;
        case MILLISECOND:
            oql2Sql.append("CAST(");
            renderDateDiffFunction(oql2Sql, "MICROSECOND", date0, date1);
            oql2Sql.append(" / 1000 AS SIGNED)");
            break;
        default:
            throw new ConnectionBusRuntimeException("Unknown date part type " + datePart);
        }
    }

    /**
     * TIMESTAMPDIFF(unit, date0, date1) yields date1 minus date0 in whole units, so the result is
     * negative when date1 is earlier.
     */
    private void renderDateDiffFunction(QueryStringBuilder oql2Sql, String datePart, SelectColumn date0, SelectColumn date1) throws InvalidQueryException {
        oql2Sql.append("TIMESTAMPDIFF(").append(datePart).append(", ");
        renderExpression(oql2Sql, date0);
        oql2Sql.append(", ");
        renderExpression(oql2Sql, date1);
        oql2Sql.append(')');
    }

    @Override
    protected void renderCastDataType(QueryStringBuilder oql2Sql, DataType dataType, Integer length, Integer precision, Integer scale) {
        // Maps OQL types onto the few CAST targets MySQL accepts. BOOLEAN, INTEGER and LONG become
        // SIGNED, and FLOAT is rendered as DECIMAL with the given length, precision and scale.
        // STRING becomes CHAR, or CHAR(10) for length 10.
        switch (dataType) {
        case BOOLEAN:
            oql2Sql.append("SIGNED");
            break;
        case DATETIME:
            super.renderCastDataType(oql2Sql, dataType, length, precision, scale);
            break;
        case DECIMAL:
        case FLOAT:
            super.renderCastDataType(oql2Sql, DataType.DECIMAL, length, precision, scale);
            break;
        case INTEGER:
        case LONG:
            oql2Sql.append("SIGNED");
            break;
        case STRING:
            oql2Sql.append("CHAR");
            if (length != null) {
                oql2Sql.append("(" + length + ")");
            }
            break;
        default:
            throw new ConnectionBusRuntimeException("Unknown primitive type " + dataType);
        }
    }

    @Override
    protected void renderLengthFunctionName(QueryStringBuilder oql2Sql) {
        // CHAR_LENGTH counts characters, whereas MySQL's LENGTH counts bytes and differs for
        // multi-byte text.
        oql2Sql.append("CHAR_LENGTH");
    }

    @Override
    protected void renderExpression(QueryStringBuilder oql2Sql, ValueBoolean valueBoolean) {
        // Boolean constants are rendered as the literals TRUE and FALSE.
        oql2Sql.append(valueBoolean.getValue() ? "TRUE" : "FALSE");
    }

    @Override
    protected void renderExpression(QueryStringBuilder oql2Sql, AggregateExpr aggregateExpr) throws InvalidQueryException {
        // MySQL's AVG over Integer or Long values returns a fractional number, e.g. 1.5 for 1 and
        // 2. The aggregate is therefore wrapped in a CAST back to the integer type chosen from the
        // expression's primitive type. Other aggregates, and AVG over other types, render
        // unchanged.
        if (AggregateFunction.AVG.equals(aggregateExpr.getAggregateFunction()) &&
            (IMetaPrimitive.PrimitiveType.Integer.equals(aggregateExpr.getExpr().getPrimitiveType()) || IMetaPrimitive.PrimitiveType.Long.equals(aggregateExpr.getExpr().getPrimitiveType()))) {
            oql2Sql.append("CAST(");
            super.renderExpression(oql2Sql, aggregateExpr);
            oql2Sql.append(" AS ");
            renderCastDataType(oql2Sql, (IMetaPrimitive.PrimitiveType.Integer.equals(aggregateExpr.getExpr().getPrimitiveType()) ? DataType.INTEGER : DataType.LONG));
            oql2Sql.append(')');
        } else {
            super.renderExpression(oql2Sql, aggregateExpr);
        }
    }

    @Override
    public String renderEscape() {
        return "";
    }

    /**
     * Static, so the value affects every instance and every query rendered after the call.
     */
    public static void setHasTimeZoneInfo(boolean hasTimeZoneInfo) {
        MySqlRenderer.hasTimeZoneInfo = hasTimeZoneInfo;
    }
}
