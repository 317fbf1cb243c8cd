/*
 * Turns OQL select queries into Oracle SQL text by overriding hooks of the base renderer. A
 * non-union query takes one of two paths, chosen by its lock type. A locking query wraps an
 * id-only, non-locking copy of itself in an outer SELECT ... WHERE id IN (...) that repeats the
 * ordering and ends with FOR UPDATE. A plain query renders select, from, join, where, group,
 * having and order clauses, then OFFSET and FETCH FIRST. Union branches reuse the non-union path,
 * and the union is wrapped in a derived table. Oracle-specific hooks chunk IN lists of more than
 * MAX_EXPRESSIONS values, write booleans and nested conditions as 1/0, shift dates by a time zone
 * before taking date parts, and wrap long string columns in dbms_lob.substr.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.names.NameUtil;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.shared.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class OracleRenderer extends OqlRenderer {

    /**
     * An IN list is split only when its value sequence is longer than this, and this is also the
     * chunk size: 2500 values become chunks of 1000, 1000 and 500.
     */
    protected static int MAX_EXPRESSIONS = 1000; // Oracle has a limit with 1000 expressions
    /**
     * hasNClob treats a string attribute as an NCLOB when its length is 0 or greater than this
     * value, and such columns are then wrapped in dbms_lob.substr.
     */
    private static final int MAX_NVARCHAR2_LENGTH = 2000;

    public OracleRenderer(Mapper mapper) {
        // The double quote is both the opening and the closing identifier delimiter, so every
        // quoted identifier has the form "name".
        super('"', '"', mapper);

        // Sets the inherited flag; the rendering it switches on lives in the base renderer.
        useILikeWorkaround = true;
    }

    /**
     * Renders a non union select query.
     */
    @Override
    public void renderNonUnionQuery(QueryStringBuilder sbb, SelectQuery query) throws InvalidQueryException {
        // Every lock type other than the NoLocking singleton takes the locking path, which ends
        // with FOR UPDATE.
        if (query.getLockType() != GetRequest.NoLocking$.MODULE$) {
            renderNonUnionLockingQuery(sbb, query);
        } else {
            renderNonUnionNonLockingQuery(sbb, query);
        }
    }

    /**
     * Renders a non union select query to be able to apply locking on it.
     *
     * We render:
     * SELECT <select columns> <FROM part> WHERE
     * <mx.id selector of the root entity> IN (
     * <query (selecting only mx.id and not applying locking, non-union)>
     * )
     * ORDER BY <the query's order by terms, when it has any>
     * FOR UPDATE
     *
     * @param sbb
     * @param query
     */
    private void renderNonUnionLockingQuery(QueryStringBuilder sbb, SelectQuery query) {
        // mx.id selector of the *root* element
        DsSelectorLocation idSelectorOfRootElement = new DsSelectorLocation(ConnectionBusConstants.ID);

        // create simple query:
        // - don't fetch all the columns, only the mx.id
        // - don't apply locking inside the IN (.. )
        SelectQuery simpleQuery = query.clone();
        // Only the clone loses its columns. The original query keeps its full column list, which
        // the outer SELECT renders below, so the subquery yields just root ids.
        simpleQuery.setSelectColumns(new SelectColumns(idSelectorOfRootElement));

        // create FROM part
        QueryStringBuilder fromBuilder = new QueryStringBuilder();
        // The outer query renders the original FROM but no join or where of its own. The inner id
        // IN (...) subquery carries all filtering, joins and paging, so it alone decides which
        // rows are returned and locked.
        renderFromClause(fromBuilder, query.getFrom());

        // create select columns part
        QueryStringBuilder selectColumnsBuilder = new QueryStringBuilder();
        renderSelectColumns(selectColumnsBuilder, query.getSelectColumns());

        // render:
        // SELECT <selectColumns> <FROM part> WHERE <mx.id selector of the root element> IN (
        ArrayList<String> pieces = new ArrayList<String>();
        // The pieces are joined with single spaces, which gives text of the form SELECT <cols>
        // <from> WHERE <root id> IN ( before the subquery is appended.
        Collections.addAll(pieces,
                "SELECT",
                selectColumnsBuilder.toString(),
                fromBuilder.toString(),
                "WHERE",
                render(idSelectorOfRootElement).toString(),
                "IN ("
        );
        sbb.append(String.join(" ", pieces));

        // now render simple (that is, non-union and non-locking) query
        renderNonUnionNonLockingQuery(sbb, simpleQuery);

        // close the in
        sbb.append(")");

        // render the ordering of the outer query
        OrderByTerms orderByTerms = query.getOrderByTerms();
        // An IN subquery gives no row order to the outer query, so the ordering is rendered again
        // outside the parentheses. When there are no terms, no ORDER BY is written.
        if (orderByTerms != null && orderByTerms.size() > 0) {
            renderOrderBy(sbb, orderByTerms);
            renderOrderByTerms(sbb, orderByTerms);
        }

        // render the for update
        renderForUpdate(sbb);
    }

    /**
     * renders a non-union, non-locking query
     *
     * @param sbb
     * @param query
     */
    private void renderNonUnionNonLockingQuery(QueryStringBuilder sbb, SelectQuery query) {
        boolean hasOrderings = false;
        OrderByTerms orderByTerms = query.getOrderByTerms();
        // hasOrderings is true only for a non-null, non-empty term list, so an empty list writes
        // no ORDER BY keyword.
        if (orderByTerms != null && orderByTerms.size() > 0) {
            hasOrderings = true;
        }

        render(sbb, query, hasOrderings);
        // OFFSET is rendered before FETCH FIRST because Oracle's row limiting clause takes them in
        // that order; each is skipped when its value is not positive.
        renderOffset(query, sbb);
        renderLimit(query, sbb);
    }

    /**
     * Renders the SELECT body in clause order. It is called only through
     * renderNonUnionNonLockingQuery, which appends paging afterwards.
     */
    private void render(QueryStringBuilder sbb, SelectQuery query, boolean useOrderings) throws InvalidQueryException {
        renderSelect(sbb, query.isDistinct());

        // Oracle specific distinct handling, during DISTINCT only the columns in the SELECT can be
        // used in the ORDER BY clause.
        SelectColumns selectColumns = query.getSelectColumns();
        // With DISTINCT, every ORDER BY field missing from the select list is appended to it. The
        // copy is made only when the first missing field is found, so the query's own
        // SelectColumns are never changed. After that, selectColumns points at the copy, so a
        // field ordered on twice is added once. Example: select a, order by b, b, a gives columns
        // a, b.
        if (query.isDistinct()) {
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms != null && orderByTerms.size() > 0) {
                SelectColumns newColumns = null;
                for (OrderByTerm orderTerm : query.getOrderByTerms()) {
                    SelectColumn orderField = orderTerm.getField();
                    if (!selectColumns.contains(orderField)) {
                        if (newColumns == null) {
                            newColumns = new SelectColumns();
                            for (int i = 0; i < selectColumns.size(); i++) {
                                newColumns.addColumns(selectColumns.get(i));
                            }
                            selectColumns = newColumns;
                        }
                        newColumns.addColumns(orderField);
                    }
                }
            }
        }

        if (query.isDistinct()) {
            // DISTINCT queries go through the Oracle column renderer, so NCLOB columns are
            // compared as dbms_lob.substr values. Plain queries use the inherited renderer.
            renderOracleSelectColumns(sbb, selectColumns);
        } else {
            renderSelectColumns(sbb, selectColumns);
        }

        // Oracle needs a FROM clause; select from DUAL when there is none.
        if (query.getFrom() == null) {
            // Oracle requires a FROM clause, so a query without one selects from the one-row DUAL
            // table.
            renderFromClause(sbb, new FromClause(new FromLocation("DUAL")));
        } else {
            renderFromClause(sbb, query.getFrom());
        }

        renderJoinClause(sbb, query.getJoin());
        // Each clause is written by a pair of inherited calls, first for the keyword and then for
        // the contents. HAVING reuses the where-clause renderer for its condition.
        renderWhere(sbb, query.getWhere());
        renderWhereClause(sbb, query.getWhere());
        renderGroupBy(sbb, query.getGroupColumns());
        renderGroupByTerms(sbb, query.getGroupColumns());
        renderHaving(sbb, query.getHaving());
        renderWhereClause(sbb, query.getHaving());

        // Only callers that found a non-empty term list pass true here, so the ORDER BY calls
        // never see a null list from this path.
        if (useOrderings) {
            renderOrderBy(sbb, query.getOrderByTerms());
            renderOrderByTerms(sbb, query.getOrderByTerms());
        }
    }

    private void renderLimit(SelectQuery select, QueryStringBuilder sbb) {
        // A limit of 0 or less writes nothing. A limit of 10 gives " FETCH FIRST 10 ROWS ONLY ",
        // with the number written by the inherited renderer as a ValueUnknown.
        if (select.getLimit() > 0) {
            sbb.append(" FETCH FIRST ");
            super.renderExpression(sbb, ValueUnknown.getInstanceWithValue(select.getLimit()));
            sbb.append(" ROWS ONLY ");
        }

    }

    private void renderOffset(SelectQuery select, QueryStringBuilder sbb) {
        // An offset of 0 or less writes nothing. An offset of 20 gives " OFFSET 20 ROWS ", which
        // callers place before the FETCH FIRST clause.
        if (select.getOffset() > 0) {
            sbb.append(" OFFSET ");
            super.renderExpression(sbb, ValueUnknown.getInstanceWithValue(select.getOffset()));
            sbb.append(" ROWS ");
        }
    }

    /**
     * Makes sure the column that is being used in the ORDER BY Clause is also rendered with an alias and the full path
     * expression.
     *
     * @param b
     * @param column
     */
    protected void renderSelectColumnOrderBy(QueryStringBuilder b, SelectColumn column, boolean isProblematicColumn) throws InvalidQueryException {
        // Only a SelectorLocation flagged as problematic goes through the NCLOB check. Any other
        // column is rendered as a normal expression.
        if (isProblematicColumn && column instanceof SelectorLocation) {
            renderOracleExpression(b, (SelectorLocation) column); // add NClob handling
        } else {
            renderExpression(b, column);
        }

        if (column.getAlias() != null) {
            b.append(' ');
            renderIdentifier(b, column.getAlias());
        } else {
            // if no alias is defined, still render an alias for the user.
            if ((column instanceof SelectorLocation)) {
                SelectorLocation sc = (SelectorLocation) column;
                // A two-part selector without an alias gets a derived alias: its second element is
                // shortened to the maximum name length minus 12, then an underscore and the hash
                // code of its name are added. The 12 covers '_' plus the longest int text,
                // "-2147483648", which is 11 characters. Selectors of any other size get no alias
                // here.
                if (sc.size() == 2) {
                    b.append(" ");
                    QueryStringBuilder attrNameBuilder = new QueryStringBuilder();
                    attrNameBuilder.append(NameUtil.shortenName(sc.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
                    attrNameBuilder.append('_').append(sc.getName().hashCode());
                    renderIdentifier(b, attrNameBuilder.toString());
                }
            }
        }
    }

    /**
     * Writes the aliases of all columns, separated by commas. A null column list writes nothing.
     */
    protected void renderSelectColumnsAliases(QueryStringBuilder sbb, SelectColumns selectColumns) {
        if (selectColumns != null) {
            boolean isFirst = true;
            for (int i = 0; i < selectColumns.size(); i++) {
                isFirst = renderComma(sbb, isFirst);
                renderSelectColumnAlias(sbb, selectColumns.get(i));
            }
        }
    }

    /**
     * A given alias wins. A one-part selector uses its only element. A two-part selector uses the
     * same shortened-name-plus-hash form as renderSelectColumnOrderBy, so both produce identical
     * identifiers. Any other selector size, or a non-selector column without an alias such as an
     * aggregate, throws a ConnectionBusRuntimeException.
     */
    protected void renderSelectColumnAlias(QueryStringBuilder sbb, SelectColumn selectColumn) {

        if (selectColumn.getAlias() != null) {
            renderIdentifier(sbb, selectColumn.getAlias());
        } else if (selectColumn instanceof SelectorLocation) {
            SelectorLocation sc = (SelectorLocation) selectColumn;
            switch (sc.size()) {
            case 1:
                renderIdentifier(sbb, sc.get(0));
                break;
            case 2:
                QueryStringBuilder attrNameBuilder = new QueryStringBuilder();
                attrNameBuilder.append(NameUtil.shortenName(sc.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
                attrNameBuilder.append('_').append(sc.getName().hashCode());
                renderIdentifier(sbb, attrNameBuilder.toString());
                break;
            default:
                throw new ConnectionBusRuntimeException("Unexpected number of selector location elements: " + sc.size());
            }
        } else {
            throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an aggregate or another function. Specify an alias for this select column.");
        }
    }

    /**
     * Ability to override rendering of the where term. For Oracle, also add chunking support
     */
    @Override
    protected void renderWhereTerm(QueryStringBuilder sb, final WhereTerm whereTerm) throws InvalidQueryException {
        // IN terms above the limit are rendered as OR-joined chunks. Every other term uses the
        // base rendering.
        if (hasMoreThan1000Expressions(whereTerm)) {
            renderWhereTermPer1000Expressions(sb, whereTerm);
        } else {
            super.renderWhereTerm(sb, whereTerm);
        }
    }

    private boolean hasMoreThan1000Expressions(final WhereTerm whereTerm) {
        // True only for the IN operator with a ValueSequence on the right that is strictly longer
        // than MAX_EXPRESSIONS. A list of exactly 1000 values is not split.
        return (whereTerm.getWhereTermOperatorType() == WhereTerm.WhereTermOperatorType.IN && whereTerm.getRightElementField() instanceof ValueSequence && ((ValueSequence) whereTerm.getRightElementField()).size() > MAX_EXPRESSIONS);
    }

    /**
     * Returns consecutive subList views of the input, each at most maxChunkSize long. With 2500
     * items and a size of 1000, the bounds are [0,1000), [1000,2000) and [2000,2500). An empty
     * list gives no chunks.
     */
    private static <T> List<List<T>> partition(List<T> listToChunk, int maxChunkSize) {
        int countOfObjectsToManipulate = listToChunk.size();
        List<List<T>> chunkedIdLists = new ArrayList<>();
        for (int skip = 0, take = maxChunkSize; skip < countOfObjectsToManipulate; skip += maxChunkSize, take += maxChunkSize) {
            final List<T> subList = listToChunk.subList(skip, Math.min(take, countOfObjectsToManipulate));
            chunkedIdLists.add(subList);
        }
        return chunkedIdLists;
    }

    /**
     * Each chunk goes into a clone of the term, leaving the original untouched, and the clones are
     * joined with OR inside parentheses, as in (x IN (...) OR x IN (...)). Each chunk holds at
     * most MAX_EXPRESSIONS values, so rendering the clause comes back through renderWhereTerm on
     * the base path without splitting again.
     */
    private void renderWhereTermPer1000Expressions(QueryStringBuilder sb, final WhereTerm whereTerm) {
        ValueSequence<?> sequenceField = (ValueSequence<?>) whereTerm.getRightElementField();

        WhereClause newWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);

        for (List<?> part : partition(sequenceField.getValues(), MAX_EXPRESSIONS)) {
            WhereTerm whereTerm2 = whereTerm.clone();
            whereTerm2.setRightElementField(new ValueSequence<>(part));
            newWhereClause.addItem(whereTerm2);
        }

        sb.append('(');
        renderWhereClause(sb, newWhereClause);
        sb.append(')');
    }

    /**
     * Renders a nested where clause on the left side as a 1/0 value.
     */
    @Override
    protected boolean renderWhereTermLeftExpression(QueryStringBuilder sb, final WhereTerm whereTerm) throws InvalidQueryException {
        // A nested condition on the left is turned into a value by wrapping it as (CASE WHEN
        // <condition> THEN 1 ELSE 0 END). This matches the 1/0 form used for booleans. The base
        // method's return value is passed through unchanged.
        boolean addBrackets = whereTerm.getLeftElementField() instanceof WhereClauseItem;
        if (addBrackets) {
            sb.append("(CASE WHEN ");
        }

        boolean retVal = super.renderWhereTermLeftExpression(sb, whereTerm);

        if (addBrackets) {
            sb.append(" THEN 1 ELSE 0 END)");
        }

        return retVal;
    }

    /**
     * Renders a nested where clause on the right side as a 1/0 value.
     */
    @Override
    protected void renderWhereTermRightExpression(QueryStringBuilder sb, final WhereTerm whereTerm) throws InvalidQueryException {
        // Mirrors the left-side handling: a nested condition on the right becomes (CASE WHEN
        // <condition> THEN 1 ELSE 0 END), so both sides compare as numbers.
        boolean addBrackets = whereTerm.getRightElementField() instanceof WhereClauseItem;
        if (addBrackets) {
            sb.append("(CASE WHEN ");
        }

        super.renderWhereTermRightExpression(sb, whereTerm);

        if (addBrackets) {
            sb.append(" THEN 1 ELSE 0 END)");
        }
    }

    /**
     * Applies ordering, offset and limit to the union as a whole, in that order, with the same
     * paging rules as a single query.
     */
    @Override
    public void renderUnionMainPart(QueryStringBuilder sbb, SelectQuery query) throws InvalidQueryException {
        renderOrderBy(sbb, query.getOrderByTerms());
        renderOrderByTerms(sbb, query.getOrderByTerms());
        renderOffset(query, sbb);
        renderLimit(query, sbb);
    }

    /**
     * Each union branch is rendered as a full non-union query, so a branch with a lock type takes
     * the locking path.
     */
    @Override
    public void renderUnionQueryPart(QueryStringBuilder sbb, SelectQuery subQuery) throws InvalidQueryException {
        renderNonUnionQuery(sbb, subQuery);
    }

    @Override
    protected void renderUnionQuery(QueryStringBuilder sbb, SelectQuery query) throws InvalidQueryException {
        // The inherited union rendering is enclosed in SELECT * FROM ( ... ), making it a derived
        // table.
        sbb.append("SELECT * FROM (");
        super.renderUnionQuery(sbb, query);
        sbb.append(")");
    }

    /**
     * Renders extended functions for Oracle
     *
     */
    @Override
    protected void renderExtendedFunction(QueryStringBuilder sbb, ExtendedFunction expr) throws InvalidQueryException {

        // Renders a sequence's next value as "name".NEXTVAL. The first argument must be a
        // ValueString holding the sequence name, or the cast throws ClassCastException. The quotes
        // make the name case-sensitive in Oracle.
        if ("nextvalue".equals(expr.getFunctionName())) {
            sbb.append("\"");
            sbb.append(((ValueString) expr.getSelectColumnsIterator().next()).getValue());
            sbb.append("\".NEXTVAL");
        } else {
            super.renderExtendedFunction(sbb, expr);
        }
    }

    /*
     * DB specific functions
     */

    @Override
    protected void renderLeftFunction(QueryStringBuilder sbb, ExtendedFunction function) throws InvalidQueryException {
        // Override this function since Oracle's SUBSTR is one-based
        sbb.append("SUBSTR(");
        // Reads exactly two arguments, the string and the length; fewer throw
        // NoSuchElementException. Oracle treats a start position of 0 as 1, so SUBSTR(s, 0, n)
        // returns the first n characters.
        ListIterator<SelectColumn> iter = function.getSelectColumnsIterator();
        SelectColumn term1 = iter.next();
        SelectColumn term2 = iter.next();
        renderExpression(sbb, term1);
        sbb.append(", 0, ");
        renderExpression(sbb, term2);
        sbb.append(')');
    }

    /**
     * Truncate the qualifier to allow additions within the allowed limit.
     */
    private String truncateQualifier(final String qualifier) {
        // A null qualifier is returned as null, and a qualifier within the limit is returned
        // whole. A longer one keeps only its first OracleMapper.MAX_DATABASE_OBJECT_NAME_LENGTH()
        // characters; if that limit were 30, a 40-character qualifier would keep 30.
        if (qualifier == null) {
            return null;
        }

        return qualifier.substring(0, Math.min(qualifier.length(), OracleMapper.MAX_DATABASE_OBJECT_NAME_LENGTH()));
    }

    @Override
    protected void renderQualifierAlias(QueryStringBuilder sb, final String qualifier) {
        // Both the alias definition and the qualified references truncate the qualifier the same
        // way, so a long qualifier still resolves to the alias it defines.
        super.renderQualifierAlias(sb, truncateQualifier(qualifier));
    }

    @Override
    protected void renderQualifiedIdentifier(QueryStringBuilder sb, final String qualifier, final String identifier) {
        super.renderQualifiedIdentifier(sb, truncateQualifier(qualifier), identifier);
    }


    /*
     * Renders the bitwise functions (&, |) and modulo (%).
     */
    @Override
    protected void renderExpression(QueryStringBuilder sbb, SelectColumnGroup selColGroup) throws InvalidQueryException {
        // Only the operator of the second column is inspected. Groups of one column, or whose
        // second column has no operator, fall through to the base rendering.
        if (selColGroup.getColumns().size() > 1 && selColGroup.getColumns().get(1).getOperatorType() != null) {
            SelectColumn.OperatorType operatorType = selColGroup.getColumns().get(1).getOperatorType();
            if (SelectColumn.OperatorType.BITAND.equals(operatorType) || SelectColumn.OperatorType.BITOR.equals(operatorType)) {
                // Bitwise operators accept exactly two operands; a third column raises
                // InvalidQueryException.
                if (selColGroup.getColumns().size() > 2) {
                    throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
                }

                // BITOR is built from BITAND as a + b - BITAND(a, b). Example: 6 | 3 gives 6 + 3 -
                // BITAND(6, 3) = 9 - 2 = 7.
                if (SelectColumn.OperatorType.BITOR.equals(operatorType)) {
                    // render (a BITOR b) = (a+b-(a BITAND b))
                    renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(0));
                    sbb.append(" + ");
                    renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(1));
                    sbb.append(" - ");
                }

                // render (a BITAND b)
                sbb.append("BITAND(");
                // The operands are rendered without their operator symbols, because the function
                // form replaces the infix operator.
                renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(0));
                sbb.append(", ");
                renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(1));
                sbb.append(')');
            } else if (SelectColumn.OperatorType.MODULO.equals(operatorType)) {
                // Modulo is written as the function MOD(a, b).
                sbb.append("MOD");
                sbb.append('(');
                renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(0));
                sbb.append(", ");
                renderExpressionWithoutOperator(sbb, selColGroup.getColumns().get(1));
                sbb.append(')');
            } else {
                super.renderExpression(sbb, selColGroup);
            }
        } else {
            super.renderExpression(sbb, selColGroup);
        }
    }

    /**
     *
     * On Oracle there is no such object as boolean, so has to rendered as bit.
     */
    @Override
    protected void renderExpression(QueryStringBuilder sbb, ValueBoolean expr) {
        // true is written as 1 and false as 0, the same numbers the CASE WHEN ... THEN 1 ELSE 0
        // END wrappers produce.
        int value;
        if (expr.getValue()) {
            value = 1;
        } else {
            value = 0;
        }
        sbb.append(value);
    }

    @Override
    protected void renderExpression(QueryStringBuilder b, ValueDate expr) {
        // Milliseconds are kept, as the TIMESTAMP(3) columns store them.
        b.append(String.format("timestamp'%s'", DateUtils.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(expr.getValue())));
    }

    @Override
    protected void renderExpression(QueryStringBuilder sbb, AggregateExpr expr) throws InvalidQueryException {

        // Only MIN and MAX over a Boolean expression are rewritten. Output has the form
        // CAST(MAX([DISTINCT ]CAST(x AS <integer>)) AS <boolean>), where the inner and outer type
        // names come from renderCastDataType.
        if (IMetaPrimitive.PrimitiveType.Boolean.equals(expr.getExpr().getPrimitiveType()) && (AggregateFunction.MIN.equals(expr.getAggregateFunction()) || AggregateFunction.MAX.equals(expr.getAggregateFunction()))) {
            // For booleans we need to cast them into integers and back in order for min and max to work.
            sbb.append("CAST(");
            sbb.append(expr.getAggregateFunction().toString());
            sbb.append('(');
            if (expr.mustDistinctAggregate()) {
                sbb.append("DISTINCT ");
            }
            sbb.append("CAST(");
            renderExpression(sbb, expr.getExpr());
            sbb.append(" AS ");
            renderCastDataType(sbb, DataType.INTEGER);
            sbb.append(")) AS ");
            renderCastDataType(sbb, DataType.BOOLEAN);
            sbb.append(')');
        } else {
            super.renderExpression(sbb, expr);
        }
    }

    /*
     * Date parts
     */

    @Override
    protected void renderDatePartFunction(QueryStringBuilder sbb, DatePartType datePartType, SelectColumn expr, TimeZone timeZone) throws InvalidQueryException {

        // render specific date part
        switch (datePartType) {
        // Every date part is taken from the value after renderDateAsDateWithTimeZone shifts it
        // into the given zone. YEAR, MONTH, DAY, HOUR, MINUTE and SECOND use EXTRACT, while
        // QUARTER, DAYOFYEAR, WEEK and MILLISECOND use TO_CHAR formats converted to numbers.
        case YEAR:
            appendDateExtractPart(sbb, "YEAR", expr, timeZone);
            break;

        case QUARTER:
            appendDateToChar(sbb, "Q", expr, timeZone);
            break;

        case MONTH:
            appendDateExtractPart(sbb, "MONTH", expr, timeZone);
            break;

        case DAYOFYEAR:
            appendDateToChar(sbb, "DDD", expr, timeZone);
            break;

        case DAY:
            appendDateExtractPart(sbb, "DAY", expr, timeZone);
            break;

        case WEEK:
            // IW is the ISO week number, so weeks start on Monday and week 1 follows ISO rules.
            appendDateToChar(sbb, "IW", expr, timeZone);
            break;

        case WEEKDAY:
            // The weekday we are using in calculations is: [1 Sunday, .. 7 Saturday]
            // TRUNC(date, 'IW') gives the Monday of the ISO week, so the difference is the day within the week
            sbb.append("(");
            // Computes MOD(TRUNC(d) - TRUNC(d, 'IW') + 1, 7) + 1. Monday: 0 + 1 = 1, MOD gives 1,
            // result 2. Saturday: 5 + 1 = 6, result 7. Sunday: 6 + 1 = 7, MOD gives 0, result 1.
            sbb.append("MOD(TRUNC(");
            renderDateAsDateWithTimeZone(sbb, expr, timeZone);
            sbb.append(")");
            sbb.append(" - ");
            sbb.append("TRUNC(");
            renderDateAsDateWithTimeZone(sbb, expr, timeZone);
            sbb.append(", 'IW'");
            sbb.append(") + 1, 7) + 1");
            sbb.append(")");
            break;

        case HOUR:
            appendDateExtractPart(sbb, "HOUR", expr, timeZone);
            break;

        case MINUTE:
            appendDateExtractPart(sbb, "MINUTE", expr, timeZone);
            break;

        case SECOND:
            // EXTRACT(SECOND ...) can return fractional seconds, so it is floored to whole
            // seconds; milliseconds are available separately through MILLISECOND.
            sbb.append("floor(");
            appendDateExtractPart(sbb, "SECOND", expr, timeZone);
            sbb.append(')');
            break;

        case MILLISECOND:
            appendDateToChar(sbb, "FF3", expr, timeZone);
            break;

        default:
            throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType);
        }
    }

    /**
     * Writes EXTRACT(<part> FROM <zone-shifted value>).
     */
    private void appendDateExtractPart(QueryStringBuilder builder, String part, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
        builder.append("EXTRACT(");
        builder.append(part);
        builder.append(" FROM ");
        renderDateAsDateWithTimeZone(builder, column, timeZone);
        builder.append(')');
    }

    /**
     * Writes CAST(TO_CHAR(<zone-shifted value>, '<format>') AS number(10)). For example, format Q
     * yields the text '3' for a third-quarter date, which becomes the number 3.
     */
    private void appendDateToChar(QueryStringBuilder builder, String format, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
        builder.append("CAST(");
        builder.append("TO_CHAR(");
        renderDateAsDateWithTimeZone(builder, column, timeZone);
        builder.append(", '").append(format).append("') AS number(10))");
    }

    // Shifts the date by the hour and minute offset of the given time zone.
    private void renderDateAsDateWithTimeZone(QueryStringBuilder sbb, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
        renderExpression(sbb, column);
        sbb.append(" + NUMTODSINTERVAL(");
        sbb.append("EXTRACT(");
        sbb.append("TIMEZONE_HOUR FROM ");
        sbb.append("FROM_TZ(");
        renderExpression(sbb, column);
        sbb.append(", '").append(renderTimeZone(timeZone)).append("'");
        sbb.append(")");
        sbb.append(")");
        sbb.append(", 'HOUR'");
        sbb.append(")");

        sbb.append(" + NUMTODSINTERVAL(");
        sbb.append("EXTRACT(");
        sbb.append("TIMEZONE_MINUTE FROM ");
        sbb.append("FROM_TZ(");
        renderExpression(sbb, column);
        sbb.append(", '").append(renderTimeZone(timeZone)).append("'");
        sbb.append(")");
        sbb.append(")");
        sbb.append(", 'MINUTE'");
        sbb.append(")");
    }

    @Override
    protected void renderDateDiffFunction(QueryStringBuilder sbb, DatePartType datePartType, SelectColumn expr1, SelectColumn expr2, TimeZone timeZone) throws InvalidQueryException {

        // When addRemainder stays true, the result ends with part(expr2) - part(expr1), and the
        // cases below prefix it with a scaled higher-unit difference. In every case expr2 later
        // than expr1 gives a positive result.
        boolean addRemainder = true;

        switch (datePartType) {

        // YEAR is just YEAR(expr2) - YEAR(expr1), written by the remainder step.
        case YEAR:
            break;

        case QUARTER:
            // Quarters are years times 4 plus the quarter difference. From Q4 of one year to Q1 of
            // the next: 1 * 4 + 1 - 4 = 1.
            sbb.append('(');
            renderDateDiffFunction(sbb, DatePartType.YEAR, expr1, expr2, timeZone);
            sbb.append(')');
            sbb.append(" * 4");
            sbb.append(" + ");
            break;

        case MONTH:
            // Months are years times 12 plus the month difference. From November to February of
            // the next year: 1 * 12 + 2 - 11 = 3.
            sbb.append('(');
            renderDateDiffFunction(sbb, DatePartType.YEAR, expr1, expr2, timeZone);
            sbb.append(')');
            sbb.append(" * 12");
            sbb.append(" + ");
            break;

        case DAYOFYEAR:
        case DAY:
        case WEEKDAY:
            // Day-based parts count whole elapsed days, truncated, and do not use the time zone:
            // 36 hours apart gives 1, not a count of calendar boundaries.
            sbb.append("TRUNC( ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr2);
            sbb.append(" AS DATE )");
            sbb.append(" - ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr1);
            sbb.append(" AS DATE )");
            sbb.append(')');
            addRemainder = false;
            break;

        case WEEK:
            // Whole elapsed weeks are elapsed days divided by 7 and truncated, so 13 days gives 1.
            sbb.append("TRUNC( ");
            sbb.append("( ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr2);
            sbb.append(" AS DATE )");
            sbb.append(" - ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr1);
            sbb.append(" AS DATE )");
            sbb.append(") / 7");
            sbb.append(')');
            addRemainder = false;
            break;

        case HOUR:
            // Subtracting two DATEs gives days, so multiplying by 24 gives hours, truncated to
            // whole hours.
            sbb.append("TRUNC( ");
            sbb.append('(');
            sbb.append("CAST( ");
            renderExpression(sbb, expr2);
            sbb.append(" AS DATE )");
            sbb.append(" - ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr1);
            sbb.append(" AS DATE )");
            sbb.append(')');
            sbb.append(" * 24)");
            addRemainder = false;
            break;

        case MINUTE:
            // Days times 1440 gives minutes, truncated to whole minutes.
            sbb.append("TRUNC( ");
            sbb.append('(');
            sbb.append("CAST( ");
            renderExpression(sbb, expr2);
            sbb.append(" AS DATE )");
            sbb.append(" - ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr1);
            sbb.append(" AS DATE )");
            sbb.append(')');
            sbb.append(" * 1440)"); // (60 * 24)
            addRemainder = false;
            break;
        case SECOND:
            // Seconds are not truncated here; the casts to DATE already drop fractional seconds,
            // so the difference is whole seconds.
            sbb.append('(');
            sbb.append('(');
            sbb.append("CAST( ");
            renderExpression(sbb, expr2);
            sbb.append(" AS DATE )");
            sbb.append(" - ");
            sbb.append("CAST( ");
            renderExpression(sbb, expr1);
            sbb.append(" AS DATE )");
            sbb.append(')');
            sbb.append(" * 86400 )"); // (24 * 60 * 60)
            addRemainder = false;
            break;

        case MILLISECOND:
            // Milliseconds are whole seconds times 1000 plus the FF3 difference. From x:00.900 to
            // x:01.100: 1 * 1000 + 100 - 900 = 200.
            sbb.append('(');
            renderDateDiffFunction(sbb, DatePartType.SECOND, expr1, expr2, timeZone);
            sbb.append(')');
            sbb.append(" * 1000");
            sbb.append(" + ");
            break;

        default:
            throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType);
        }

        if (addRemainder) {
            // The remainder uses the time-zone-shifted date parts of renderDatePartFunction, while
            // the day-based cases above use the raw values.
            renderDatePartFunction(sbb, datePartType, expr2, timeZone);
            sbb.append(" - ");
            renderDatePartFunction(sbb, datePartType, expr1, timeZone);
        }
    }

    @Override
    protected void renderCaseExpr(QueryStringBuilder sbb, CaseExpr expr) throws InvalidQueryException {
        // A simple CASE compares a switch expression against each WHEN value. A searched CASE, in
        // the else branch, evaluates each WHEN as a condition.
        if (expr.getSwitchExpr() != null) {
            sbb.append("CASE");
            if (expr.getSwitchExpr() != null) {
                SelectColumn switchExpr = expr.getSwitchExpr();
                renderExpression(sbb.append(' '), switchExpr);
            }

            for (CaseExpr.WhenClause whenClause : expr.getWhenClauses()) {
                SelectColumn whenExpr = whenClause.getWhenExpr();

                // String WHEN values, either ValueString literals or ValueUnknown values typed
                // String, are wrapped in TO_NCHAR so they compare as nvarchar2 against the switch
                // value. Other WHEN values are rendered unchanged.
                if (whenExpr instanceof ValueUnknown) {
                    if (((ValueUnknown) whenExpr).getPrimitiveType() == IMetaPrimitive.PrimitiveType.String) {
                        // Oracle requires that the parameter binds to an nvarchar2 in the when clause. 
                        ExtendedFunction nvarcharWhenExpr = new ExtendedFunction("TO_NCHAR");
                        nvarcharWhenExpr.addItem(whenExpr);
                        whenExpr = nvarcharWhenExpr;
                    }
                } else if (whenExpr instanceof ValueString) {
                    ExtendedFunction nvarcharWhenExpr = new ExtendedFunction("TO_NCHAR");
                    nvarcharWhenExpr.addItem(whenExpr);
                    whenExpr = nvarcharWhenExpr;
                }
                renderExpression(sbb.append(" WHEN "), whenExpr);
                renderExpression(sbb.append(" THEN "), whenClause.getThenExpr());
            }
        } else {
            sbb.append("CASE");

            for (CaseExpr.WhenClause whenClause : expr.getWhenClauses()) {
                SelectColumn whenExpr = whenClause.getWhenExpr();
                // A bare boolean cannot stand as a condition, so it becomes <value> = true,
                // keeping its operator type. With booleans written as 1/0, this renders as 1 = 1
                // or 0 = 1.
                if (whenExpr instanceof ValueBoolean) {
                    WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                    whereTerm.setOperatorType(whenExpr.getOperatorType());
                    whereTerm.setLeftElementField(whenExpr);
                    whereTerm.setRightElementField(ValueBoolean.getInstanceTrue());
                    whenExpr = whereTerm;
                }

                renderExpression(sbb.append(" WHEN "), whenExpr);
                renderExpression(sbb.append(" THEN "), whenClause.getThenExpr());
            }
        }

        // ELSE is optional; without it, Oracle returns NULL when no WHEN matches.
        if (expr.getElseExpr() != null) {
            renderExpression(sbb.append(" ELSE "), expr.getElseExpr());
        }

        // terminate the case
        sbb.append(" END");
    }

    @Override
    protected void renderCastDataType(QueryStringBuilder sbb, DataType dataType, Integer length, Integer precision, Integer scale) {
        // A STRING cast without a length becomes nvarchar2(29). Strings with a length, and all
        // other types, use the base mapping.
        if (dataType == DataType.STRING && (length == null)) {
            // When no length is specified default to nvarchar2(29)
            sbb.append("nvarchar2(29)");
        } else {
            super.renderCastDataType(sbb, dataType, length, precision, scale);
        }
    }

    @Override
    protected void renderOrderByTerms(QueryStringBuilder sb, final OrderByTerms orderByTerms, boolean replaceOrderColumnsByIdentifier) throws InvalidQueryException {
        // The lambda renders each ORDER BY column for the inherited term renderer. An NCLOB
        // selector is wrapped in dbms_lob.substr so it sorts on the same expression the select
        // list uses. An alias is preferred over the full expression.
        renderOrderByTerms(sb, (builder, orderByColumn) -> {
            // only render a function to convert NCLOBs to something useful if we need to compare it with something, equality needs to be done on a similar expression as the select columns.
            boolean requiresConversion = false;
            if (orderByColumn instanceof SelectorLocation) {
                SelectorLocation sl = (SelectorLocation) orderByColumn;
                requiresConversion = hasNClob(sl);
            }
            if (requiresConversion) {
                builder.append("dbms_lob.substr(");
            }

            if (orderByColumn.getAlias() != null) {
                renderIdentifier(builder, orderByColumn.getAlias());
            } else {
                renderExpression(builder, orderByColumn);
            }
            if (requiresConversion) {
                builder.append(')');
            }

        }, orderByTerms, replaceOrderColumnsByIdentifier);

    }

    /**
     * Renders the select columns and adds nClob support.
     */
    private void renderOracleSelectColumns(QueryStringBuilder sbb, SelectColumns selectColumns) throws InvalidQueryException {
        // This overload never adds the AS keyword; in this class it is used only for DISTINCT
        // select lists.
        renderOracleSelectColumns(sbb, selectColumns, false);
    }

    /**
     * Renders the select columns and adds nClob support.
     */
    private void renderOracleSelectColumns(QueryStringBuilder sbb, SelectColumns selectColumns, boolean addAsClausesToColumns) throws InvalidQueryException {
        // A null or empty column list writes nothing, so the caller gets no select columns rather
        // than an error.
        if (selectColumns != null) {
            if (selectColumns.size() > 0) {
                boolean isFirst = true;
                for (int i = 0; i < selectColumns.size(); i++) {
                    isFirst = renderComma(sbb, isFirst);
                    renderOracleSelectColumn(sbb, selectColumns.get(i), addAsClausesToColumns);
                }
            }
        }
    }

    /**
     * Renders a select column and adds nClob support.
     */
    private void renderOracleSelectColumn(QueryStringBuilder sbb, SelectColumn selectColumn, boolean addAsClausesToColumns) throws InvalidQueryException {
        // Only SelectorLocation columns are checked for NCLOB wrapping; other expressions render
        // unchanged.
        if (selectColumn instanceof SelectorLocation) {
            renderOracleExpression(sbb, (SelectorLocation) selectColumn);
        } else {
            renderExpression(sbb, selectColumn);
        }

        // render alias
        String alias = selectColumn.getAlias();
        // A null or empty alias is skipped. Otherwise the alias follows a space, optionally
        // preceded by AS.
        if (alias != null && !alias.equals("")) {
            sbb.append(" ");
            if (addAsClausesToColumns) {
                sbb.append("AS ");
            }
            renderIdentifier(sbb, selectColumn.getAlias());
        }
    }

    /**
     * Wraps an nClob column in dbms_lob.substr if necessary.
     */
    private void renderOracleExpression(QueryStringBuilder sbb, SelectorLocation selectColumn) {
        // Renders the selector inside dbms_lob.substr(...) when hasNClob is true, and bare
        // otherwise.
        if (hasNClob(selectColumn)) {
            sbb.append("dbms_lob.substr(");
            renderExpression(sbb, selectColumn);
            sbb.append(')');
        } else {
            renderExpression(sbb, selectColumn);
        }
    }

    private boolean hasNClob(SelectorLocation selectColumn) {
        IMetaPrimitive mp = selectColumn.getMetaPrimitive();
        // Without a meta primitive, the column is never treated as an NCLOB. A String of length 0
        // (unbounded) or longer than MAX_NVARCHAR2_LENGTH is.
        boolean requiresConversion = mp != null && IMetaPrimitive.PrimitiveType.String.equals(mp.getType()) && (mp.getLength() == 0 || mp.getLength() > MAX_NVARCHAR2_LENGTH);
        return requiresConversion;
    }

    private void renderForUpdate(QueryStringBuilder sbb) {
        // The leading space separates the clause from the closing parenthesis or ORDER BY written
        // before it.
        sbb.append(" FOR UPDATE");
    }
}
