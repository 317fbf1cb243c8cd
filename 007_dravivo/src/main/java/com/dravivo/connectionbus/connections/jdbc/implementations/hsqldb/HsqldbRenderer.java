/*
 * Turns OQL select queries into HSQLDB SQL text by overriding rendering hooks of OqlRenderer. A
 * lone nextvalue function with no FROM becomes a CALL statement. Every other query is written by
 * renderCleanQuery up to HAVING and then gets ORDER BY, LIMIT and OFFSET, with a default ORDER BY
 * on the first select column when paging has none. Union parts reuse that path inside parentheses,
 * and renderUnionMainPart adds ordering and paging for the whole union. Other overrides rewrite
 * decimal parameters, comparisons and LIKE terms, bitwise and modulo operators, date functions and
 * unsized string casts into HSQLDB forms.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.SqlWriter;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

public class HsqldbRenderer extends OqlRenderer {

    public HsqldbRenderer(Mapper mapper) {
        // Double quotes serve as both the opening and closing identifier quote, which is HSQLDB's
        // delimiter for quoted identifiers.
        super('"', '"', mapper);
    }

    @Override
    public void renderNonUnionQuery(QueryStringBuilder result, SelectQuery q)
            throws InvalidQueryException {
        // This branch runs only when there is no FROM and the select list holds exactly one
        // ExtendedFunction named nextvalue. The query is then written as CALL NEXT VALUE FOR with
        // the quoted sequence name, and nothing else is appended, not even LIMIT or OFFSET.
        if (q.getFrom() == null
                && q.getSelectColumns() != null
                && q.getSelectColumns().size() == 1
                && q.getSelectColumns().get(0) instanceof ExtendedFunction
                && "nextvalue".equals(((ExtendedFunction) q.getSelectColumns().get(0)).getFunctionName())) {
            result.append("CALL ");
            renderExtendedFunction(result, (ExtendedFunction) q.getSelectColumns().get(0));
            return;
        }

        // Everything from SELECT through HAVING is written here, so ordering and paging come last
        // in the statement.
        renderCleanQuery(q, result);

        OrderByTerms orderByTerms = q.getOrderByTerms();
        // Paging without an ORDER BY gets a synthetic one on the first select column, so rows are
        // skipped and counted in a fixed order. The column is referenced by its alias if it has
        // one, or else by the bare name of a SelectorLocation; any other first column leaves the
        // new list empty. Example: SELECT a AS x, b with limit 10 orders by x and then adds LIMIT.
        // The list is local, so the query's own terms are not changed.
        if ((q.getLimit() > 0 || q.getOffset() > 0)
                && (orderByTerms == null || orderByTerms.size() == 0)) {
            SelectColumns datasourceColumns = q.getSelectColumns();
            if (datasourceColumns != null && datasourceColumns.size() > 0) {
                orderByTerms = new OrderByTerms();
                SelectColumn field = datasourceColumns.get(0);
                SelectorLocation column = null;

                if (field.getAlias() != null) {
                    column = new SelectorLocation(field.getAlias());
                } else if (field instanceof SelectorLocation) {
                    SelectorLocation f = (SelectorLocation) field;
                    column = new SelectorLocation(f.getName());
                }
                if (column != null) {
                    orderByTerms.addTerm(new OrderByTerm(column));
                }
            }
        }

        renderOrderBy(result, orderByTerms);
        renderOrderByTerms(result, orderByTerms);

        // Each value is written only when it is positive. It is passed as an unknown value through
        // the superclass's renderExpression, unlike renderUnionMainPart, which concatenates the
        // numbers.
        renderLimit(q, result);
        renderOffset(q, result);
    }

    private void renderLimit(SelectQuery q, QueryStringBuilder result) {
        if (q.getLimit() > 0 ) {
            result.append(" LIMIT ");
            super.renderExpression(result, ValueUnknown.getInstanceWithValue(q.getLimit()));
        }
    }

    private void renderOffset(SelectQuery q, QueryStringBuilder result) {
        if (q.getOffset() > 0) {
            result.append(" OFFSET ");
            super.renderExpression(result, ValueUnknown.getInstanceWithValue(q.getOffset()));
        }
    }

    /**
     * A fresh alias for an ORDER BY subquery that has none, so the select list and ORDER BY can
     * refer to it by name.
     */
    private String createOrderByAlias(SelectColumn field) {
        // Returns orderby_ followed by the 32 hex digits of a random UUID with its hyphens
        // removed, so every call yields a new name.
        return "orderby_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Writes SELECT, the column list, FROM, JOIN, WHERE, GROUP BY and HAVING in that order. With
     * DISTINCT, HSQLDB requires ORDER BY expressions to appear in the select list, so any that are
     * missing are appended to the rendered columns.
     */
    private void renderCleanQuery(SelectQuery q, QueryStringBuilder result) throws InvalidQueryException {
        renderSelect(result, q.isDistinct());
        SelectColumns datasourceColumns = q.getSelectColumns();
        if (q.isDistinct() && q.getOrderByTerms() != null && q.getOrderByTerms().size() > 0) {
            OrderByTerms orderByTerms = q.getOrderByTerms();
            if (orderByTerms != null && orderByTerms.size() > 0) {
                SelectColumns datasourceColumnsCopy = null;
                for (OrderByTerm item : q.getOrderByTerms()) {
                    SelectColumn field = item.getField();
                    if (field instanceof SubQuery) {
                        Optional<String> name = Optional.ofNullable(field.getAlias());
                        if (!name.isPresent()) {
                            // The alias is stored on the field object itself, so the query passed
                            // in keeps it after rendering and both the select list and the ORDER
                            // BY show the same name.
                            field.setAlias(createOrderByAlias(field));
                            item.setField(field);
                        }
                    }
                    // The select list is copied when the first missing field is found, and only
                    // the copy grows, so the caller's columns stay untouched. Missing fields
                    // follow the original columns in ORDER BY order; for example, SELECT DISTINCT
                    // a ORDER BY b renders the columns a, b.
                    if (!datasourceColumns.contains(field)) {
                        if (datasourceColumnsCopy == null) {
                            datasourceColumnsCopy = new SelectColumns();
                            for (int i = 0; i < datasourceColumns.size(); i++) {
                                datasourceColumnsCopy.addColumns(datasourceColumns.get(i));
                            }
                            datasourceColumns = datasourceColumnsCopy;
                        }
                        datasourceColumnsCopy.addColumns(field);
                    }
                }
            }
        }
        renderSelectColumns(result, datasourceColumns, true);
        renderFromClause(result, q.getFrom());
        renderJoinClause(result, q.getJoin());
        renderWhere(result, q.getWhere());
        renderWhereClause(result, q.getWhere());

        renderGroupBy(result, q.getGroupColumns());
        renderGroupByTerms(result, q.getGroupColumns());

        renderHaving(result, q.getHaving());
        renderWhereClause(result, q.getHaving());
    }

    @Override
    public void renderUnionMainPart(QueryStringBuilder result, SelectQuery q)
            throws InvalidQueryException {
        // Ordering and paging here apply to the whole union, after all of its parts. No default
        // ORDER BY is added, and limit and offset are literal numbers; for example, limit 5 and
        // offset 10 append LIMIT 5 OFFSET 10.
        renderOrderBy(result, q.getOrderByTerms());
        renderOrderByTerms(result, q.getOrderByTerms());

        if (q.getLimit() > 0) {
            result.append(" LIMIT " + q.getLimit());
        }

        if (q.getOffset() > 0) {
            result.append(" OFFSET " + q.getOffset());
        }


    }

    @Override
    public void renderUnionQueryPart(QueryStringBuilder result, SelectQuery q)
            throws InvalidQueryException {
        // The parentheses keep each part's own ORDER BY, LIMIT and OFFSET, including any default
        // ORDER BY, bound to that part rather than to the whole union.
        result.append('(');
        renderNonUnionQuery(result, q);
        result.append(')');
    }

    @Override
    protected void renderSelectColumn(QueryStringBuilder result, SelectColumn select, boolean withoutOperator) throws InvalidQueryException {
        // Only unknown values of Decimal type take this path, and their parameter value must be a
        // BigDecimal or the cast below fails.
        if (select instanceof ValueUnknown && select.getPrimitiveType() == IMetaPrimitive.PrimitiveType.Decimal) {
            BigDecimal value = (BigDecimal) ((ValueUnknown) select).getParameterValue();
            // Decimal parameters are rendered with the precision and scale
            // of their value:
            // `CAST(value AS DECIMAL(precision,scale)) AS COLUMN_ALIAS`.
            result.append("CAST(");
            renderExpression(result, select);
            // Precision is the count of integer digits plus the non-negative scale. For example,
            // 123.45 gives DECIMAL(5,2), and 0.005 (precision 1, scale 3) gives DECIMAL(3,3). The
            // value 1E+3 has scale -3, so scale becomes 0 and precision becomes 1 + 3, giving
            // DECIMAL(4,0).
            int scale = Math.max(value.scale(), 0);
            int precision = Math.max(value.precision() - value.scale(), 0) + scale;
            result.append(String.format(" AS DECIMAL(%d,%d))", precision, scale));
            final String columnAlias = select.getAlias();
            // An alias is written only when it is non-empty, and the AS keyword is added only when
            // withoutOperator is true.
            if (columnAlias != null && !columnAlias.equals("")) {
                result.append(" ");
                if (withoutOperator) {
                    result.append("AS ");
                }
                renderIdentifier(result, select.getAlias());
            }
        } else {
            super.renderSelectColumn(result, select, withoutOperator);
        }

    }

    @Override
    protected void internalRenderWhereTerm(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        // When both sides are unknown values, the left side is cast
        // to its primitive type when that type is known.
        if ((term.getLeftElementField() instanceof ValueUnknown)
                && (term.getRightElementField() instanceof ValueUnknown)) {
            ValueUnknown valueUnknown = (ValueUnknown) term.getLeftElementField();
            IMetaPrimitive.PrimitiveType primitiveType = valueUnknown.getPrimitiveType();
            if (primitiveType != null) {
                ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
                castFunction.addItem(valueUnknown);
                castFunction.addItem(DataType.parse(primitiveType));
                // The term is cloned before its left side becomes CAST(value AS type), so the
                // caller's WhereTerm stays unchanged and the right side is rendered as it was.
                term = term.clone();
                term.setLeftElementField(castFunction);
            }
        }
        super.internalRenderWhereTerm(result, term);
    }

    @Override
    protected boolean renderWhereTermLeftExpression(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        // A non-string field on the left of a LIKE operation is cast to a string.
        boolean useLimit = false;
        if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType())
                && term.getLeftElementField() instanceof SelectorLocation
                && ((SelectorLocation) term.getLeftElementField()).getPrimitiveType() != IMetaPrimitive.PrimitiveType.String) {
            result.append("CAST(");
            // The superclass output for the left side is wrapped rather than replaced, and the
            // flag it returns is passed back unchanged.
            useLimit = super.renderWhereTermLeftExpression(result, term);
            result.append(" AS VARCHAR_IGNORECASE(29))");
        } else {
            useLimit = super.renderWhereTermLeftExpression(result, term);
        }
        return useLimit;
    }

    @Override
    protected void renderExtendedFunction(QueryStringBuilder result, ExtendedFunction field) throws InvalidQueryException {
        if ("nextvalue".equals(field.getFunctionName())) {
            result.append("NEXT VALUE FOR ");
            result.append(identifierOpeningQuote);
            // The first item must be a ValueString holding the sequence name. The name is checked
            // with SqlWriter.validateName and then written into the SQL text between the
            // identifier quotes.
            String sequenceName = ((ValueString) field.getSelectColumnsIterator().next()).getValue();
            SqlWriter.validateName(sequenceName);
            result.append(sequenceName);
            result.append(identifierClosingQuote);
        } else {
            super.renderExtendedFunction(result, field);
        }
    }

    @Override
    protected void renderExpression(QueryStringBuilder result, SelectColumnGroup field) throws InvalidQueryException {
        // The operator is read from the second column of the group. For example, a and b with
        // BITAND on b render as BITAND(a, b), and with MODULO as MOD(a, b); any other operator
        // uses the superclass rendering.
        if (field.getColumns().size() > 1 && field.getColumns().get(1).getOperatorType() != null) {
            SelectColumn.OperatorType columnOperator = field.getColumns().get(1).getOperatorType();
            if (SelectColumn.OperatorType.BITAND.equals(columnOperator) || SelectColumn.OperatorType.BITOR.equals(columnOperator)) {
                // The bitand and bitor functions can only handle two parameters.
                if (field.getColumns().size() > 2) {
                    throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
                }
                if (SelectColumn.OperatorType.BITAND.equals(columnOperator)) {
                    result.append("BITAND");
                } else {
                    result.append("BITOR");
                }
                result.append('(');
                renderExpressionWithoutOperator(result, field.getColumns().get(0));
                result.append(", ");
                renderExpressionWithoutOperator(result, field.getColumns().get(1));
                result.append(')');
            } else if (SelectColumn.OperatorType.MODULO.equals(columnOperator)) {
                // Modulo is rendered as the 'MOD(X, Y)' function.
                result.append("MOD");
                result.append('(');
                renderExpressionWithoutOperator(result, field.getColumns().get(0));
                result.append(", ");
                renderExpressionWithoutOperator(result, field.getColumns().get(1));
                result.append(')');
            } else {
                super.renderExpression(result, field);
            }
        } else {
            super.renderExpression(result, field);
        }
    }

    @Override
    protected void renderDatePartFunction(QueryStringBuilder result, DatePartType datePartType, SelectColumn f, TimeZone tz) throws InvalidQueryException {
        // Each part is taken from the value after it is shifted from UTC into the time zone. DAY
        // maps to DAYOFMONTH and WEEKDAY to DAYOFWEEK, and types not listed throw
        // ConnectionBusRuntimeException rather than InvalidQueryException.
        switch (datePartType) {
            case YEAR:
                appendDateExtractPart(result, "YEAR", f, tz);
                break;
            case QUARTER:
                appendDateExtractPart(result, "QUARTER", f, tz);
                break;
            case MONTH:
                appendDateExtractPart(result, "MONTH", f, tz);
                break;
            case DAYOFYEAR:
                appendDateExtractPart(result, "DAYOFYEAR", f, tz);
                break;
            case DAY:
                appendDateExtractPart(result, "DAYOFMONTH", f, tz);
                break;
            case WEEK:
                appendDateExtractPart(result, "WEEK", f, tz);
                break;
            case WEEKDAY:
                appendDateExtractPart(result, "DAYOFWEEK", f, tz);
                break;
            case HOUR:
                appendDateExtractPart(result, "HOUR", f, tz);
                break;
            case MINUTE:
                appendDateExtractPart(result, "MINUTE", f, tz);
                break;
            case SECOND:
                // floor keeps only whole seconds.
                result.append("floor(");
                appendDateExtractPart(result, "SECOND", f, tz);
                result.append(')');
                break;
            case MILLISECOND:
                // The shifted expression is rendered once into a separate builder and pasted three
                // times. Two copies form the date and the time joined as TIMESTAMP(0), and the
                // third is the end of the DATEDIFF. Example: a value at 10:15:30.250 starts from
                // 10:15:30 and gives 250.
                QueryStringBuilder dateTempResult = new QueryStringBuilder();
                // The milliseconds are the DATEDIFF between the value and
                // the value truncated to whole seconds.
                renderAtTimeZone(dateTempResult, f, tz);

                result.append("DATEDIFF('ms', CAST(CAST(");
                result.append(dateTempResult);
                result.append(" AS DATE) + ' ' + CAST(");
                result.append(dateTempResult);
                result.append(" AS TIME) AS TIMESTAMP(0)), ");
                result.append(dateTempResult);
                result.append(")");
                break;
            default:
                throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType);
        }
    }

    private void appendDateExtractPart(QueryStringBuilder result, String value, SelectColumn f, TimeZone tz) throws InvalidQueryException {
        // For example, the YEAR part of column x in zone UTC renders YEAR(FROM_TZ(CAST(x AS
        // TIMESTAMP), 'UTC') AT TIME ZONE 'UTC').
        result.append(value);
        result.append('(');
        renderAtTimeZone(result, f, tz);
        result.append(')');
    }

    @Override
    protected void renderDateDiffFunction(QueryStringBuilder result, DatePartType datePartType,
                                          SelectColumn start, SelectColumn end, TimeZone tz) throws InvalidQueryException {
        switch (datePartType) {
            case QUARTER:
                // The quarter difference is the year difference times four, plus the end quarter,
                // minus the start quarter. Example: a start in a year's fourth quarter and an end
                // in the next year's first quarter give (1) * 4 + 1 - 4 = 1.
                result.append('(');
                renderDateDiffFunction(result, DatePartType.YEAR, start, end, tz);
                result.append(')');
                result.append(" * 4");
                result.append(" + ");
                renderDatePartFunction(result, datePartType, end, tz);
                result.append(" - ");
                renderDatePartFunction(result, datePartType, start, tz);
                break;

            case WEEK:
                result.append('(');
                // Weeks are the day difference divided by 7 in integer arithmetic, so 13 days give
                // 1.
                renderDateDiffFunction(result, DatePartType.DAY, start, end, tz);
                result.append(')');
                result.append(" / 7");
                break;

            default:
                // All other types use a DATEDIFF unit code, with both ends shifted into the time
                // zone. YEAR, which the QUARTER case calls, lands here as DATEDIFF('yy', ...).
                final String dateDiffTypeString = getDateDiffTypeString(datePartType);
                result.append("DATEDIFF('");
                result.append(dateDiffTypeString);
                result.append("', ");
                renderAtTimeZone(result, start, tz);
                result.append(", ");
                renderAtTimeZone(result, end, tz);
                result.append(')');
        }
    }

    private void renderAtTimeZone(QueryStringBuilder result, SelectColumn field, TimeZone tz) {
        // The value is read as a UTC timestamp and converted to the target zone, so the extracted
        // parts and differences follow local time.
        result.append("FROM_TZ(CAST(");
        renderExpression(result, field);
        result.append(" AS TIMESTAMP)");
        result.append(", 'UTC') AT TIME ZONE ");
        result.append(renderTimeZone(tz));
    }

    @Override
    public String renderTimeZone(TimeZone tz) {
        final String timeZoneId = tz.getID();
        // A nine-character ID that starts with GMT becomes an interval offset, so GMT+08:00
        // renders INTERVAL '+08:00' HOUR TO MINUTE. Any other ID, including a bare GMT, is quoted
        // as it is, for example 'UTC'.
        if (timeZoneId.length() == 9 && timeZoneId.startsWith("GMT")) {
            // Support for GMT+08:00.
            return "INTERVAL '" + timeZoneId.substring(3) + "' HOUR TO MINUTE";
        } else {
            return "'" + timeZoneId + "'";

        }
    }
    /**
     * DAYOFYEAR, DAY and WEEKDAY all count days. QUARTER and WEEK would throw here, but
     * renderDateDiffFunction handles both before it calls this method.
     */
    private String getDateDiffTypeString(DatePartType datePartType) throws InvalidQueryException {
        switch (datePartType) {
            case YEAR:
                return "yy";
            case MONTH:
                return "mm";
            case DAYOFYEAR:
            case DAY:
            case WEEKDAY:
                return "dd";
            case HOUR:
                return "hh";
            case MINUTE:
                return "mi";
            case SECOND:
                return "ss";
            case MILLISECOND:
                return "ms";
            default:
                throw new InvalidQueryException("Query contains an unknown date diff definition: " + datePartType);
        }
    }

    @Override
    protected void renderCastDataType(QueryStringBuilder result, DataType dataType, Integer length, Integer precision, Integer scale) {
        // A string cast with a given length, and a cast to any other data type, goes to the
        // superclass.
        if (dataType == DataType.STRING && length == null) {
            // Without an explicit length, strings are cast to a length
            // of 16M characters.
            result.append("VARCHAR_IGNORECASE(16777216)");
        } else {
            super.renderCastDataType(result, dataType, length, precision, scale);
        }
    }

}
