/*
 * Turns the query model (select, update, insert and delete statements, plus expressions, where
 * clauses and subqueries) into SQL text held in a QueryStringBuilder, and records parameter values
 * for string and unknown values on the way. Each public render entry point creates a fresh builder
 * and descends through clause renderers, which recurse into expressions, nested where clauses and
 * subqueries. Dialect-specific work is left to subclasses: the union and non-union select layouts
 * and DATEPART/DATEDIFF are abstract, and identifier case, the LENGTH name and the string
 * concatenation operator can be overridden or set. The keyword methods (renderWhere, renderHaving,
 * renderGroupBy, renderOrderBy, renderFrom) only write the keyword, so callers must follow each
 * with its matching term renderer. A second path turns already-built SQLCommands with '?'
 * placeholders into literal SQL strings.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.renderSnippets.ISelectorLocationRenderer;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

import scala.collection.JavaConverters;

/**
 * Abstract base for the dialect renderers; the select layout and date functions come from
 * subclasses, and the shared clause and expression rendering lives here.
 */
public abstract class OQLRenderer implements IOQLRenderer {

    /**
     * Consulted only by renderCastDataType, to turn a cast target type into a column definition,
     * and exposed through getMapper.
     */
    private Mapper mapper;

    /**
     * Wrapped around every identifier except "*" in renderIdentifier; set once per dialect in the
     * constructor.
     */
    protected char identifierOpeningQuote, identifierClosingQuote;
    /**
     * Platform line separator, so the rendered SQL splits lines the same way as the host system
     * does.
     */
    protected final String NEWLINE = SystemUtils.LINE_SEPARATOR;

    /**
     * Operator written between string-typed operands of an ADDITION inside a SelectColumnGroup;
     * "||" unless replaced through setStringOperatorType.
     */
    private String stringOperatorType = "||";

    /**
     * The quote characters and mapper stay fixed for the renderer's lifetime; only the string
     * operator can change afterwards.
     */
    public OQLRenderer(char identifierOpeningQuote, char identifierClosingQuote, Mapper mapper) {
        this.identifierOpeningQuote = identifierOpeningQuote;
        this.identifierClosingQuote = identifierClosingQuote;
        this.mapper = mapper;
    }

    /**
     * Each call gets its own builder, so one renderer can render queries one after another without
     * text or parameters carrying over.
     */
    public QueryStringBuilder render(IContext context, SelectQuery selectQuery) throws InvalidQueryException {
        QueryStringBuilder sb = new QueryStringBuilder();

        renderSelectQuery(context, sb, selectQuery);

        return sb;
    }

    /**
     * Shared by the top-level select, FROM subqueries, expression subqueries and INSERT ...
     * SELECT, so a union is rendered the same way wherever it appears.
     */
    protected void renderSelectQuery(IContext context, QueryStringBuilder sb, SelectQuery selectQuery)
            throws InvalidQueryException {
        if (selectQuery.isUnion()) {
            boolean first = true;

            // The first part is written with no prefix; each later part is preceded by a UNION
            // line, and the ALL flag is read from that later part, so the first part's own flag is
            // never used.
            for (SelectQuery query : selectQuery.getSelectQueries()) {
                if (first)
                    first = false;
                else {
                    sb.append(NEWLINE).append("UNION");
                    if (query.isUnionAll())
                        sb.append(" ALL");
                    sb.append(NEWLINE);
                }

                // Parts are handed to the subclass one by one; with parts A, B (all) and C (not
                // all), the text is A, then UNION ALL, B, then UNION, C.
                renderUnionQueryPart(context, sb, query);
            }

            // Runs only after every part has been written, so whatever the subclass adds here
            // lands after the last union part.
            renderUnionMainPart(context, sb, selectQuery);
        } else {
            renderNonUnionQuery(context, sb, selectQuery);
        }
    }

    /**
     * Render a select query without unions, just the basic (default) part.
     * 
     * @param context context
     * @param sb querystringbuilder where the querystring is created
     * @param selectQuery The query to render
     */
    public abstract void renderNonUnionQuery(IContext context, QueryStringBuilder sb, SelectQuery selectQuery)
            throws InvalidQueryException;

    /**
     * Render the last part of a sql select query which includes the order by, limit and offset options, with a placeholder in the select statement for the custom
     * query
     * 
     * @param context current context
     * @param sb querystringbuilder where the querystring is created
     * @param selectQuery The query to render
     */
    public abstract void renderUnionMainPart(IContext context, QueryStringBuilder sb, SelectQuery selectQuery)
            throws InvalidQueryException;

    /**
     * Render the part of a sql select query which contains the actual custom sql (thus not rendered because it is part of the sql query model), supports nested
     * unions
     * 
     * @param context context
     * @param sb querystringbuilder where the querystring is created
     * @param selectQuery The query to render
     */
    public abstract void renderUnionQueryPart(IContext context, QueryStringBuilder sb, SelectQuery selectQuery)
            throws InvalidQueryException;

    /**
     * Hook for dialects that fold identifiers to upper case; renderIdentifier checks it on every
     * identifier.
     */
    protected boolean getUpperCaseIdentifiers() {
        return false;
    }

    /**
     * Unlike the other render overloads, this one turns InvalidQueryException into an unchecked
     * ConnectionBusRuntimeException, so callers need not declare it.
     */
    public QueryStringBuilder render(IContext context, UpdateQuery updateQuery) {
        try {
            return renderUpdateStatement(context, updateQuery);
        } catch (InvalidQueryException e) {
            throw new ConnectionBusRuntimeException(e);
        }

    }

    public QueryStringBuilder render(IContext context, InsertQuery insertQuery) throws InvalidQueryException {
        return renderInsertStatement(context, insertQuery);
    }

    public QueryStringBuilder render(IContext context, DeleteQuery deleteQuery) throws InvalidQueryException {
        return renderDeleteStatement(context, deleteQuery);
    }

    /**
     * Renders one expression on its own, with no alias, into a fresh builder; a leading
     * subtraction operator is still written.
     */
    public QueryStringBuilder render(IContext context, SelectColumn selectColumn) {
        QueryStringBuilder sb = new QueryStringBuilder();
        renderExpression(context, sb, selectColumn);
        return sb;
    }

    /**
     * Prefixes the given name, so "name" becomes "sort_name"; no quoting is applied here.
     */
    String formatSortFieldName(String name) {
        return "sort_" + name;
    }

    protected void renderSelect(QueryStringBuilder sb, boolean distinct) {
        sb.append("SELECT ");
        if (distinct)
            sb.append("DISTINCT ");
    }

    protected void renderSelectColumns(IContext context, QueryStringBuilder sb, SelectColumns selectColumns)
            throws InvalidQueryException {
        renderSelectColumns(context, sb, selectColumns, false);
    }

    /**
     * Null or empty column lists write nothing; otherwise columns are joined with a comma and line
     * break from renderComa.
     */
    protected void renderSelectColumns(IContext context, QueryStringBuilder sb, SelectColumns selectColumns,
            boolean aliasUseAs) throws InvalidQueryException {
        if (selectColumns != null && selectColumns.size() > 0) {
            renderSelectColumn(context, sb, selectColumns.get(0), aliasUseAs);
            for (int i = 1; i < selectColumns.size(); i++) {
                renderComa(sb);
                renderSelectColumn(context, sb, selectColumns.get(i), aliasUseAs);
            }
        }
    }

    protected void renderSelectColumn(IContext context, QueryStringBuilder sb, SelectColumn selectColumn)
            throws InvalidQueryException {
        renderSelectColumn(context, sb, selectColumn, false);
    }

    /**
     * The expression is written first and the alias, if any, after it, quoted through
     * renderIdentifier; aliasUseAs picks between "expr alias" and "expr AS alias".
     */
    protected void renderSelectColumn(IContext context, QueryStringBuilder sb, SelectColumn selectColumn,
            boolean aliasUseAs) throws InvalidQueryException {
        renderExpression(context, sb, selectColumn);
        String alias = selectColumn.getAlias();
        // If the alias is null or empty, don't append anything
        if (alias != null && !alias.equals("")) {
            sb.append(" ");

            // Only the select-list overload that takes the flag can turn this on; the one-argument
            // overloads pass false.
            if (aliasUseAs) {
                sb.append("AS ");
            }

            renderIdentifier(sb, selectColumn.getAlias());
        }
    }

    /**
     * Comma followed by a line break; used by select, group by, order by, update, insert and
     * constant lists, while FROM elements use a plain ", ".
     */
    protected void renderComa(QueryStringBuilder sb) {
        sb.append(", " + NEWLINE);
    }

    /**
     * The line break comes before FROM, so FROM starts a new line after the select list.
     */
    protected void renderFrom(QueryStringBuilder sb) {
        sb.append(NEWLINE + " FROM ");
    }

    /**
     * A null FROM clause writes nothing, not even the keyword; elements are joined with ", " on
     * the same line.
     */
    protected void renderFromClause(IContext context, QueryStringBuilder sb, FromClause fromClause)
            throws InvalidQueryException {
        if (fromClause != null) {
            renderFrom(sb);
            boolean first = true;
            for (FromClauseElement element : fromClause.getElements()) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                renderFrom(context, sb, element);
            }
        }
    }

    /**
     * Each join starts a new line with the operator's text, then its table or subquery; the ON
     * part is written only when the element has a where clause.
     */
    protected void renderJoinClause(IContext context, QueryStringBuilder sb, JoinClause joinClause)
            throws InvalidQueryException {
        if (joinClause != null) {
            for (JoinClauseElement element : joinClause.getElements()) {
                sb.append(NEWLINE + " " + element.getOperator().toString() + " ");
                renderFrom(context, sb, element.getFromLocation());

                if (element.getWhereClause() != null) {
                    sb.append(" ON ");
                    renderWhereClause(context, sb, element.getWhereClause());
                }
            }
        }
    }

    /**
     * A Location becomes its quoted name and a SubQuery becomes its select in parentheses; either
     * can be followed by an alias, and any other element type is rejected with
     * InvalidQueryException.
     */
    protected void renderFrom(IContext context, QueryStringBuilder sb, FromClauseElement element)
            throws InvalidQueryException {
        String alias;

        if (element instanceof Location) {
            Location fromLocation = (Location) element;
            renderIdentifier(sb, fromLocation.getName());
            alias = fromLocation.getAlias();
        } else if (element instanceof SubQuery) {
            SubQuery subQuery = (SubQuery) element;
            sb.append('(');
            renderSelectQuery(context, sb, subQuery.getQuery());
            sb.append(')');
            alias = subQuery.getAlias();
        } else {
            throw new InvalidQueryException("Unknown from expression type: " + FromClauseElement.class.toString());
        }

        // Null and empty aliases are treated the same, so an empty alias never yields a stray
        // space.
        if (alias != null && !alias.equals("")) {
            sb.append(" ");
            renderIdentifier(sb, alias);
        }

    }

    /**
     * Writes the namespace and dot as raw text, without the identifier quotes that
     * renderQualifiedIdentifier adds.
     */
    protected void renderNameSpace(QueryStringBuilder sb, String namespace) {
        sb.append(namespace + ".");

    }

    /**
     * Writes only the keyword, and only when there is at least one item; renderWhereClause writes
     * nothing for the same empty cases, so the two stay in step.
     */
    protected void renderWhere(QueryStringBuilder sb, WhereClause whereClause) {
        if (whereClause != null && whereClause.getItems() != null && whereClause.getItems().size() > 0) {
            sb.append(NEWLINE + " WHERE ");
        }
    }

    /**
     * Same emptiness test as renderWhere, so a HAVING keyword never appears without conditions
     * after it.
     */
    protected void renderHaving(QueryStringBuilder sb, WhereClause whereClause) {
        if (whereClause != null && whereClause.getItems() != null && whereClause.getItems().size() > 0) {
            sb.append(NEWLINE + " HAVING ");
        }
    }

    /**
     * Anything that is not a WhereClause is cast to WhereTerm; unlike items inside
     * renderWhereClause, a nested clause reached here gets no surrounding parentheses.
     */
    private void renderWhereClauseItem(IContext context, QueryStringBuilder sb, WhereClauseItem whereClauseItem)
            throws InvalidQueryException {
        if (whereClauseItem instanceof WhereClause) {
            renderWhereClause(context, sb, (WhereClause) whereClauseItem);
        } else {
            renderWhereTerm(context, sb, (WhereTerm) whereClauseItem);
        }
    }

    /**
     * Items are joined with the clause's own relationship operator; a denied clause gets NOT, and
     * parentheses only when it has more than one item, so NOT(a AND b) keeps its grouping while a
     * single item needs none.
     */
    public void renderWhereClause(IContext context, QueryStringBuilder sb, WhereClause whereClause)
            throws InvalidQueryException {

        if (whereClause != null) {
            List<WhereClauseItem> items = whereClause.getItems();

            if (items != null && items.size() > 0) {

                // A denied single item renders as "NOT item"; for two items with AND it becomes
                // "NOT (a AND b)", with the closing parenthesis added after the loop.
                if (whereClause.mustDeny()) {
                    sb.append("NOT ");
                    if (items.size() > 1)
                        sb.append('(');
                }

                boolean first = true;
                for (WhereClauseItem item : items) {
                    if (!first) {
                        renderRelationshipOperator(sb, whereClause.getWhereClauseOperatorType());
                    } else
                        first = false;
                    // Nested clauses are always bracketed so their operator cannot merge with the
                    // outer one, as in "a OR (b AND c)".
                    if (item instanceof WhereClause) {
                        sb.append('(');
                        renderWhereClause(context, sb, (WhereClause) item);
                        sb.append(')');
                    } else if (item instanceof WhereTerm) {
                        renderWhereTerm(context, sb, (WhereTerm) item);
                    }
                }

                // Mirrors the opening test exactly, so the parentheses always balance.
                if (whereClause.mustDeny() && items.size() > 1)
                    sb.append(')');
            }
        }
    }

    /**
     * Returns whether anything was written, so the caller can skip the space before the operator
     * when the left side is missing.
     */
    protected boolean renderWhereTermLeftExpression(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
            throws InvalidQueryException {
        boolean anyOutput = true;
        if (whereTerm.getLeftElementField() != null) {
            renderExpression(context, sb, whereTerm.getLeftElementField());
        } else {
            anyOutput = false;
        }
        return anyOutput;
    }

    /**
     * A missing right side becomes the boolean true constant; a Value is rendered through the
     * value path, while any other column goes through the general expression path.
     */
    protected void renderWhereTermRightExpression(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
            throws InvalidQueryException {
        if (whereTerm.getRightElementField() != null) {
            SelectColumn column = whereTerm.getRightElementField();
            if (column instanceof Value) {
                // The value path skips renderExpression with context, which is what normally
                // writes the subtraction sign, so the sign is added here by hand.
                if (SelectColumn.OperatorType.SUBTRACTION.equals(column.getOperatorType())) {
                    sb.append(column.getOperatorType());
                }

                // BETWEEN needs a ValueSequence; its first two values are written as "low AND
                // high" and any further values are ignored.
                if (WhereTerm.WhereTermOperatorType.BETWEEN.equals(whereTerm.getWhereTermOperatorType())) {
                    if (!(column instanceof ValueSequence)) {
                        throw new ConnectionBusRuntimeException("Unknown count of parameters for operator BETWEEN: "
                                + whereTerm);
                    }
                    // With the values 1 and 10 this writes "1 AND 10", and the operator written
                    // before it completes "x BETWEEN 1 AND 10".
                    List<?> listValues = ((ValueSequence<?>) column).getValues();
                    renderExpression(sb, (Value) listValues.get(0));
                    sb.append(" AND ");
                    renderExpression(sb, (Value) listValues.get(1));
                } else {
                    renderExpression(sb, (Value) column);
                }
            } else {
                renderExpression(context, sb, column);
            }
        } else {
            // A term with no right side is therefore still complete SQL.
            renderExpression(sb, ValueBoolean.getInstanceTrue());
        }
    }

    /**
     * The null-aware rewrite is tried first; the plain rendering runs only when the rewrite
     * declines the term.
     */
    protected void renderWhereTerm(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
            throws InvalidQueryException {
        if (!prerenderWhereTerm(context, sb, whereTerm)) {
            internalRenderWhereTerm(context, sb, whereTerm);
        }
    }

    /**
     * Render a custom where term. Can be used to render a custom part of a sql where clause in certain cases, for example if u have extra logic concerning null
     * checks.
     * 
     * @param context content
     * @param sb querystringbuilder where the querystring is created
     * @param whereTerm The term to prerender
     */
    private boolean prerenderWhereTerm(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
            throws InvalidQueryException {
        // Check whether the where term starts with an exclamantion mark
        boolean mustDeny = whereTerm.mustDeny();
        // Only two shapes are rewritten here: a NOT_EQUAL that is not denied, and an EQUAL that is
        // denied; everything else falls through to the plain renderer.
        WhereTerm.WhereTermOperatorType whereTermOperatorType = whereTerm.getWhereTermOperatorType();

        boolean doDefaultRender = false;
        // In SQL a comparison with a null column is not true, so "x <> 5" alone would drop rows
        // where x is null; the rewrite adds an explicit null test.
        if (!(WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals(whereTermOperatorType) && !mustDeny)
                && !(WhereTerm.WhereTermOperatorType.EQUAL.equals(whereTermOperatorType) && mustDeny)) {
            // If the where predicate denotes anything but a dis-equality, or a denied equality (NOT(X=V)), the term must be passed to the default
            // renderer

            doDefaultRender = true;
        }

        if (doDefaultRender) {
            return false;
        }

        // In case of a not-equals operator, we must render this checks both as
        // "is/ not
        // in (x,y)" and "is/is not null" for any attribute we wish to check.

        // This problem only specifically occurs for compare checks
        SelectorLocation targetField = null;
        Value value = null;

        // The rewrite needs a column on one side and a Value on the other; a column compared with
        // a column, or two values, is left to the plain renderer.
        if (whereTerm.getLeftElementField() instanceof SelectorLocation) {
            if (whereTerm.getRightElementField() instanceof Value) {
                targetField = (SelectorLocation) whereTerm.getLeftElementField();
                value = (Value) whereTerm.getRightElementField();
            } else {
                return false;
            }
        } else if (whereTerm.getRightElementField() instanceof SelectorLocation) {
            if (whereTerm.getLeftElementField() instanceof Value) {
                targetField = (SelectorLocation) whereTerm.getRightElementField();
                value = (Value) whereTerm.getLeftElementField();
            } else {
                return false;
            }
        } else {
            return false;
        }

        // Comparing against null itself is handled by the plain renderer, which turns the operator
        // into an IS test.
        if (value instanceof ValueNull) {
            // We're here in a negated null check; (null <> x or x <> null)
            // We can safely render out the pre-rewrite

            // There's nothing to render; exit the pre-rendering
            return false;
        }

        // Pre-render into the format
        // attr = value
        // or attr is null
        sb.append('(');

        // Render the main part
        internalRenderWhereTerm(context, sb, whereTerm);

        // For "x <> 5" the result is "(x <> 5 OR x IS null)", with the operator and null texts
        // coming from their own renderers; a denied "x = 5" gives "(NOT x = 5 OR x IS null)".
        renderRelationshipOperator(sb, WhereClause.WhereClauseOperatorType.OR);

        // Render the attribute is null

        WhereTerm part2 = new WhereTerm(WhereTerm.WhereTermOperatorType.IS, targetField, ValueNull.getInstance());
        // The extra term always tests the column found above, whichever side of the original term
        // it was on.
        internalRenderWhereTerm(context, sb, part2);
        sb.append(')');

        return true;
    }

    /**
     * Render a custom where term. Can be used to render a custom part of a sql where clause in certain cases, for example if u have extra logic concerning null
     * checks.
     * 
     * @param context content
     * @param sb querystringbuilder where the querystring is created
     * @param whereTerm The term to render
     */
    protected void internalRenderWhereTerm(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
            throws InvalidQueryException {

        // Check whether the where term starts with an exclamantion mark
        boolean mustDeny = whereTerm.mustDeny();
        // Works on local copies of the deny flag and operator, but a null on the left swaps the
        // sides of the passed-in WhereTerm itself, so the caller's term is changed.
        WhereTerm.WhereTermOperatorType whereTermOperatorType = whereTerm.getWhereTermOperatorType();
        boolean leftIsNull = false;
        boolean rightIsNull;

        // Only one swap is done: if both sides are null, the right one is found first and nothing
        // moves.
        rightIsNull = whereTerm.getRightElementField() instanceof ValueNull;
        if (!rightIsNull) {
            leftIsNull = whereTerm.getLeftElementField() instanceof ValueNull;
            if (leftIsNull) {
                // We've detected null on the left. This must be turned around
                whereTerm.setLeftElementField(whereTerm.getRightElementField());
                whereTerm.setRightElementField(ValueNull.getInstance());
                rightIsNull = true;
            }
        }

        // SQL needs IS for null tests: EQUAL becomes IS, and NOT_EQUAL becomes IS with the deny
        // flag flipped, so "x <> null" renders as "NOT x IS null" and a denied "x <> null" as "x
        // IS null".
        if (rightIsNull) {

            if (WhereTerm.WhereTermOperatorType.EQUAL.equals(whereTermOperatorType)) {
                whereTermOperatorType = WhereTerm.WhereTermOperatorType.IS;
            } else if (WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals(whereTermOperatorType)) {
                whereTermOperatorType = WhereTerm.WhereTermOperatorType.IS;
                mustDeny = !mustDeny;
            }
        }

        // NOT goes before the whole term, including the left expression, not between the operands.
        if (mustDeny) {
            sb.append("NOT ");
        }

        // Left side first, then operator, then right side; a term with no operator renders its two
        // sides back to back.
        boolean anyLeftOutput = renderWhereTermLeftExpression(context, sb, whereTerm);

        // The space before the operator is skipped when nothing was written on the left, so no
        // leading gap appears.
        if (whereTermOperatorType != null) {
            if (anyLeftOutput) {
                sb.append(" ");
            }
            renderOperator(sb, whereTermOperatorType);
            sb.append(" ");
        }

        // Uses the rewritten operator only for the operator text; the right side is read again
        // from the possibly swapped term.
        renderWhereTermRightExpression(context, sb, whereTerm);
    }

    /**
     * Only SUBTRACTION is written as a prefix here; other operators are meaningful only between
     * group elements and are handled by renderSelectColumnGroupExpression.
     */
    protected void renderExpression(IContext context, QueryStringBuilder sb, SelectColumn selectColumn)
            throws InvalidQueryException {

        if (selectColumn != null && SelectColumn.OperatorType.SUBTRACTION.equals(selectColumn.getOperatorType())) {
            sb.append(selectColumn.getOperatorType());
        }

        renderExpressionWithoutOperator(context, sb, selectColumn);
    }

    /**
     * Dispatches on the runtime type; the order matters only where one object could match more
     * than one branch, where the earlier one wins.
     */
    protected void renderExpressionWithoutOperator(IContext context, QueryStringBuilder sb, SelectColumn selectColumn)
            throws InvalidQueryException {
        if (selectColumn instanceof SelectorLocation) {
            renderExpression(sb, (SelectorLocation) selectColumn);
        } else if (selectColumn instanceof AggregateExpr) {
            renderExpression(context, sb, (AggregateExpr) selectColumn);
        } else if (selectColumn instanceof Value) {
            renderExpression(sb, (Value) selectColumn);
        } else if (selectColumn instanceof SelectColumnGroup) {
            renderExpression(context, sb, (SelectColumnGroup) selectColumn);
        } else if (selectColumn instanceof ExtendedFunction) {
            renderExtendedFunction(context, sb, (ExtendedFunction) selectColumn);
        } else if (selectColumn instanceof CaseExpr) {
            renderCaseExpr(context, sb, (CaseExpr) selectColumn);
        } else if (selectColumn instanceof WhereClauseItem) {
            renderWhereClauseItem(context, sb, (WhereClauseItem) selectColumn);
        } else if (selectColumn instanceof SubQuery) {
            sb.append('(');
            renderExpression(context, sb, (SubQuery) selectColumn);
            sb.append(')');
        } else {
            // A null column and an unknown type both become InvalidQueryException, with the class
            // name in the message for the unknown case.
            if (selectColumn == null) {
                throw new InvalidQueryException("Unknown null expression.");
            } else {
                throw new InvalidQueryException("Unknown expression type: " + selectColumn.getClass().toString());
            }
        }
    }

    /**
     * A one-part location is a quoted identifier and a two-part one becomes "namespace"."name".
     */
    protected void renderExpression(QueryStringBuilder sb, SelectorLocation selectorLocation) {
        switch (selectorLocation.size()) {
        case 1:
            renderIdentifier(sb, selectorLocation.get(0));
            break;
        case 2:
            renderQualifiedIdentifier(sb, selectorLocation.get(0), selectorLocation.get(1));
        }
    }

    /**
     * Written as FUNCTION(expr), or FUNCTION(DISTINCT expr) when the aggregate is distinct; the
     * function text comes from the enum's toString.
     */
    protected void renderExpression(IContext context, QueryStringBuilder sb, AggregateExpr aggregateExpr)
            throws InvalidQueryException {
        sb.append(aggregateExpr.getAggregateFunction().toString());
        sb.append('(');
        if (aggregateExpr.mustDistinctAggregate())
            sb.append("DISTINCT ");
        renderExpression(context, sb, aggregateExpr.getExpr());
        sb.append(')');
    }

    /**
     * Value types differ in how they reach the SQL: identifiers and dates are written inline,
     * while strings and unknown values go through renderExpression(ValueUnknown) and are recorded
     * as parameters.
     */
    protected void renderExpression(QueryStringBuilder sb, Value value) {
        if (value instanceof ValueIdentifier) {
            // Object identifiers are written as their long number, not as a parameter.
            sb.append(((ValueIdentifier) value).getValue().toLong());
        } else if (value instanceof ValueUnknown) {
            renderExpression(sb, (ValueUnknown) value);
        } else if (value instanceof ValueBoolean) {
            renderExpression(sb, (ValueBoolean) value);
        } else if (value instanceof ValueString) {
            // A string is wrapped into a ValueUnknown so it follows the parameter path instead of
            // being written as a literal.
            renderExpression(sb, ValueUnknown.getInstanceWithValue(((ValueString) value).getValue()));
        } else if (value instanceof ValueDate) {
            renderExpression(sb, (ValueDate) value);
        } else if (value instanceof ValueSequence) {
            // Renders "(a, b, c)" for IN lists, and "()" for an empty sequence.
            ValueSequence<?> list = (ValueSequence<?>) value;
            sb.append('(');
            Iterator<?> iter = list.iterator();
            if (iter.hasNext()) {
                renderExpression(sb, (Value) iter.next());
                while (iter.hasNext()) {
                    sb.append(", ");
                    renderExpression(sb, (Value) iter.next());
                }
            }
            sb.append(')');
        } else {
            if (!(value instanceof ValueString)) {
                sb.append(value.toValueString());
            }
        }
    }

    protected void renderExpression(QueryStringBuilder sb, ValueBoolean valueBoolean) {
        sb.append(valueBoolean.toValueString());
    }

    protected void renderExpression(QueryStringBuilder sb, ValueDate valueDate) {
        // SimpleDateFormat keeps mutable state, and a new one is built on every call so none is
        // shared; the result is the date in the pattern yyyyMMdd HH:mm:ss inside single quotes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        sb.append(String.format("'%s'", dateFormat.format(valueDate.getValue())));
    }

    /**
     * Writes the value's own text and registers the value on the builder, so the text and the
     * recorded parameters stay in the same order.
     */
    protected void renderExpression(QueryStringBuilder sb, ValueUnknown value) {
        sb.append(value.toValueString());

        sb.addParameterValue(value);
    }

    /**
     * Wraps the whole group in parentheses and writes each element with its operator; an ADDITION
     * next to a string-typed element becomes string concatenation.
     */
    protected void renderExpression(IContext context, QueryStringBuilder sb, SelectColumnGroup selectColumnGroup)
            throws InvalidQueryException {

        boolean first = true;
        boolean mustConcatAsString = false;
        boolean previousTypeIsString = false;

        sb.append('(');
        for (SelectColumn element : selectColumnGroup) {
            boolean isString = false;

            IMetaPrimitive.PrimitiveType primitiveType = element.getPrimitiveType();
            if (primitiveType != null) {
                if (IMetaPrimitive.PrimitiveType.String.equals(primitiveType)
                        || IMetaPrimitive.PrimitiveType.Enum.equals(primitiveType)
                        || IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType)) {
                    isString = true;
                }
            }

            // Concatenation is used when this element or the one before it is a String, Enum or
            // HashString; for name (String) + age (Integer) the second element sees
            // previousTypeIsString, giving "(name || age)".
            mustConcatAsString = previousTypeIsString || isString;
            previousTypeIsString = isString;

            renderSelectColumnGroupExpression(context, sb, element, first, mustConcatAsString);

            if (first)
                first = false;
        }
        sb.append(')');
    }

    /**
     * The first element's operator is never written, since there is nothing for it to join; later
     * elements get " op " before them.
     */
    protected void renderSelectColumnGroupExpression(IContext context, QueryStringBuilder sb, SelectColumn element,
            boolean first, boolean isString) {
        // For the first expression no operator is rendered.
        if (!first) {
            // A string addition is rendered with the string concatenation operator
            sb.append(' ');
            // Only ADDITION is swapped for the concatenation operator; other operators are written
            // as they are, even next to strings.
            if (SelectColumn.OperatorType.ADDITION.equals(element.getOperatorType())
                    && isString) {
                sb.append(stringOperatorType);
            } else {
                sb.append(element.getOperatorType());
            }
            sb.append(' ');
        }
        renderExpressionWithoutOperator(context, sb, element);
    }

    /**
     * Known function types go to their own renderer; with no type, the function name is written
     * and the items follow inside parentheses.
     */
    protected void renderExtendedFunction(IContext context, QueryStringBuilder sb, ExtendedFunction extendedFunction)
            throws InvalidQueryException {
        if (extendedFunction.getFunctionType() != null) {
            switch (extendedFunction.getFunctionType()) {
            case DATEPART:
                renderDatePartFunction(context, sb, extendedFunction);
                break;
            case DATEDIFF:
                renderDateDiffFunction(context, sb, extendedFunction);
                break;
            case CAST:
                renderCastFunction(context, sb, extendedFunction);
                break;
            case ROUND:
                renderRoundFunction(context, sb, extendedFunction);
                break;
            case COALESCE:
                renderCoalesceFunction(context, sb, extendedFunction);
                break;
            case LENGTH:
                renderLengthFunction(context, sb, extendedFunction);
                break;
            case LEFT:
                renderLeftFunction(context, sb, extendedFunction);
                break;
            }
        } else {
            // Items are appended back to back with no separator added here; column items are
            // rendered as expressions and anything else is appended through its string form.
            sb.append(extendedFunction.getFunctionName());
            sb.append('(');
            for (Object o : extendedFunction) {
                if (o instanceof SelectColumn) {
                    renderExpression(context, sb, (SelectColumn) o);
                } else {
                    sb.append(o);
                }
            }
            sb.append(')');
        }
    }

    /**
     * Only the first item of the function is used, and it is read as a SelectColumn.
     */
    protected void renderLengthFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        renderLengthFunctionName(sb);
        sb.append('(');

        // The first item must be a SelectColumn, or the cast fails.
        SelectColumn value = (SelectColumn) function.getSelectColumnsIterator().next();
        renderExpression(context, sb, value);
        sb.append(')');
    }

    protected void renderLengthFunctionName(QueryStringBuilder sb) {
        sb.append("LENGTH");
    }

    /**
     * All items are cast to SelectColumn and joined with ", ", giving COALESCE(a, b, c).
     */
    protected void renderCoalesceFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        sb.append("COALESCE(");
        boolean first = true;
        for (Iterator<?> iter = function.getSelectColumnsIterator(); iter.hasNext();) {
            if (first)
                first = false;
            else
                sb.append(", ");
            renderExpression(context, sb, (SelectColumn) iter.next());
        }
        sb.append(')');
    }

    /**
     * Written in the standard SQL SUBSTRING(x FROM 1 FOR n) form; needs at least two items, the
     * field and the length.
     */
    protected void renderLeftFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        sb.append("SUBSTRING(");
        ListIterator<?> iter = function.getSelectColumnsIterator();
        SelectColumn field = (SelectColumn) iter.next();
        SelectColumn length = (SelectColumn) iter.next();
        renderExpression(context, sb, field);
        sb.append(" FROM 1 FOR ");
        renderExpression(context, sb, length);

        sb.append(')');
    }

    /**
     * Items that are not SelectColumns are skipped; the first column is the field and later ones
     * overwrite digits, so with three columns the third one is used.
     */
    protected void renderRoundFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        sb.append("ROUND(");
        SelectColumn field = null, digits = null;
        int i = 0;
        // i is only advanced for SelectColumns, so other items between them do not shift which one
        // is the field.
        for (Object o : function) {
            if (o instanceof SelectColumn) {
                if (i++ == 0) {
                    field = (SelectColumn) o;
                } else {
                    digits = (SelectColumn) o;
                }
            }
        }
        renderExpression(context, sb, field);
        sb.append(", ");
        renderExpression(context, sb, digits);
        sb.append(')');
    }

    /**
     * The items are read in order: a DataType sets how later Integers are used, so the type must
     * come before its sizes.
     */
    private void renderCastFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        sb.append("CAST(");
        SelectColumn field = null;
        DataType type = null;
        Integer stringLength = null, prec = null, scale = null;

        for (Object o : function) {
            if (o instanceof SelectColumn) {
                field = (SelectColumn) o;
            } else if (o instanceof DataType) {
                type = (DataType) o;
            } else if (o instanceof Integer) {
                // STRING takes one Integer as the length; DECIMAL takes the first as precision and
                // the second as scale; Integers for other types are ignored.
                switch (type) {
                case STRING:
                    stringLength = (Integer) o;
                    break;
                case DECIMAL:
                    if (prec == null) {
                        prec = (Integer) o;
                    } else {
                        scale = (Integer) o;
                    }
                    break;
                }
            }
        }
        renderExpression(context, sb, field);

        sb.append(" AS ");
        renderCastDataType(sb, type, stringLength, prec, scale);
        sb.append(')');
    }

    /**
     * Casts with no size information, such as a string with no length and a decimal with the
     * default precision.
     */
    protected void renderCastDataType(QueryStringBuilder sb, DataType type) {
        renderCastDataType(sb, type, null, null, null);
    }

    /**
     * The base type text comes from the mapper; only STRING and DECIMAL get a size suffix.
     */
    protected void renderCastDataType(QueryStringBuilder sb, DataType type, Integer stringLength, Integer prec,
            Integer scale) {

        // The data type is mapped to a primitive type, then to the SQL column type, then to its
        // definition text.
        sb.append(mapper.getSQLColumnDefinition(mapper.getSQLColumnType(type.toPrimitiveType())));

        switch (type) {
        case STRING:
            if (stringLength != null) {
                sb.append('(').append(stringLength).append(')');
            }
            break;
        case DECIMAL:
            if (prec != null) {
                sb.append('(').append(prec);
                if (scale != null) {
                    sb.append(", ").append(scale);
                }
                sb.append(')');
            } else {
                // With no precision given, a decimal gets precision 28 and scale 8; a precision of
                // 10 without scale gives "(10)", and 10 with 2 gives "(10, 2)".
                sb.append("(28, 8)");
            }
            break;
        }
    }

    /**
     * Produces CASE [switch] WHEN a THEN b ... [ELSE c] END, each part separated by single spaces.
     */
    protected void renderCaseExpr(IContext context, QueryStringBuilder sb, CaseExpr caseExpr)
            throws InvalidQueryException {
        sb.append("CASE");
        if (caseExpr.getSwitchExpr() != null)
            renderExpression(context, (QueryStringBuilder) sb.append(' '), caseExpr.getSwitchExpr());
        for (CaseExpr.WhenClause whenClause : caseExpr.getWhenClauses()) {
            renderExpression(context, (QueryStringBuilder) sb.append(" WHEN "), whenClause.getWhenExpr());
            renderExpression(context, (QueryStringBuilder) sb.append(" THEN "), whenClause.getThenExpr());
        }
        if (caseExpr.getElseExpr() != null)
            renderExpression(context, (QueryStringBuilder) sb.append(" ELSE "), caseExpr.getElseExpr());
        sb.append(" END");
    }

    /**
     * The last DatePartType and the last SelectColumn in the items win; with no DatePartType
     * nothing is written at all.
     */
    private void renderDatePartFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        DatePartType type = null;
        SelectColumn field = null;

        for (Object o : function) {
            if (o instanceof DatePartType) {
                type = (DatePartType) o;
            } else if (o instanceof SelectColumn) {
                field = (SelectColumn) o;
            }
        }
        // The field may still be null here; the subclass receives it as it is.
        if (type != null) {
            renderDatePartFunction(context, sb, type, field);
        }
    }

    /**
     * renders the actual DatePart function, as close to the SQL generation stage as possible
     * 
     * @param context
     * @param sb querystringbuilder where the querystring is created
     * @param datePartType
     * @param field
     * @throws InvalidQueryException
     */
    abstract protected void renderDatePartFunction(IContext context, QueryStringBuilder sb,
            DatePartType datePartType, SelectColumn field) throws InvalidQueryException;

    /**
     * The first SelectColumn becomes field1 and any later one becomes field2, so with three
     * columns the third replaces the second.
     */
    private void renderDateDiffFunction(IContext context, QueryStringBuilder sb, ExtendedFunction function)
            throws InvalidQueryException {
        DatePartType type = null;
        SelectColumn field1 = null;
        SelectColumn field2 = null;

        for (Object o : function) {
            if (o instanceof DatePartType) {
                type = (DatePartType) o;
            } else if (o instanceof SelectColumn) {
                // The test is on field1 being unset, which keeps the first column fixed once
                // found.
                if (field1 == null) {
                    field1 = (SelectColumn) o;
                } else {
                    field2 = (SelectColumn) o;
                }
            }
        }
        if (type != null) {
            renderDateDiffFunction(context, sb, type, field1, field2);
        }
    }

    /**
     * renders the actual DateDiff function, as close to the SQL generation stage as possible
     * 
     * @param context
     * @param sb querystringbuilder where the querystring is created
     * @param type
     * @param field1
     * @param field2
     * @throws InvalidQueryException
     */
    abstract protected void renderDateDiffFunction(IContext context, QueryStringBuilder sb, DatePartType type,
            SelectColumn field1, SelectColumn field2) throws InvalidQueryException;

    /**
     * Renders the inner select with no parentheses; renderExpressionWithoutOperator adds them.
     */
    private void renderExpression(IContext context, QueryStringBuilder sb, SubQuery subQuery)
            throws InvalidQueryException {
        renderSelectQuery(context, sb, subQuery.getQuery());
    }

    /**
     * Writes the constant's text directly, without recording it as a parameter.
     */
    protected void renderConstant(QueryStringBuilder sb, Value value) {
        sb.append(value.toValueString());
    }

    /**
     * Writes the operator enum's text; dialects override this to change how an operator appears.
     */
    protected void renderOperator(QueryStringBuilder sb, WhereTerm.WhereTermOperatorType whereTermOperatorType) {
        sb.append(whereTermOperatorType);
    }

    /**
     * Joins constants with a comma and line break; an empty list writes nothing.
     */
    protected void renderConstantList(QueryStringBuilder sb, ValueSequence<?> constantList) {
        boolean first = true;
        for (Value constant : constantList) {
            if (first)
                first = false;
            else
                renderComa(sb);
            renderConstant(sb, constant);
        }
    }

    /**
     * Doubles each single quote, so O'Brien becomes O''Brien, for embedding text in a
     * single-quoted SQL literal.
     */
    public String sqlEncode(String arg) {
        return arg.replaceAll("'", "''");
    }

    /**
     * Pads the operator with spaces on both sides, so callers never add their own.
     */
    protected void renderRelationshipOperator(QueryStringBuilder sb, WhereClause.WhereClauseOperatorType operatorType) {
        sb.append(" " + operatorType.toString() + " ");
    }

    /**
     * Writes only the keyword, and only for a non-empty list; renderGroupByTerms must follow.
     */
    protected void renderGroupBy(QueryStringBuilder sb, SelectColumns groupLocations) {
        if (groupLocations != null && groupLocations.size() > 0) {
            sb.append(NEWLINE + " GROUP BY ");
        }
    }

    /**
     * A null list writes nothing; terms are joined by renderComa.
     */
    protected void renderGroupByTerms(IContext context, QueryStringBuilder sb, SelectColumns groupLocations)
            throws InvalidQueryException {
        if (groupLocations != null) {
            boolean first = true;
            for (SelectColumn groupLocation : groupLocations) {
                if (!first)
                    renderComa(sb);
                else
                    first = false;
                renderGroupByTerm(context, sb, groupLocation);
            }
        }
    }

    /**
     * Hook so dialects can render a grouping term differently from a select expression.
     */
    protected void renderGroupByTerm(IContext context, QueryStringBuilder sb, SelectColumn groupLocation)
            throws InvalidQueryException {
        renderExpression(context, sb, groupLocation);
    }

    /**
     * Writes only the keyword for a non-empty list; the terms come from renderOrderByTerms.
     */
    protected void renderOrderBy(QueryStringBuilder sb, OrderByTerms orderByTerms) {
        if (orderByTerms != null && orderByTerms.size() > 0) {
            sb.append(NEWLINE + " ORDER BY ");
        }
    }

    protected void renderOrderByTerms(IContext context, QueryStringBuilder sb, OrderByTerms orderByTerms)
            throws InvalidQueryException {
        renderOrderByTerms(context, sb, orderByTerms, false);
    }

    /**
     * The default field renderer sorts by a column's alias when it has one, so an ORDER BY can
     * refer to a select alias instead of repeating the expression.
     */
    protected void renderOrderByTerms(IContext context, QueryStringBuilder sb, OrderByTerms orderByTerms,
            boolean flipDirection) throws InvalidQueryException {
        ISelectorLocationRenderer renderer = new ISelectorLocationRenderer() {
            @Override
            public void renderOrderByTermField(IContext context, QueryStringBuilder sb, SelectColumn sc)
                    throws InvalidQueryException {
                // A column with a non-null alias is written only as the quoted alias, even if the
                // expression itself is different.
                if (sc.getAlias() != null)
                    renderIdentifier(sb, sc.getAlias());
                else
                    renderExpression(context, sb, sc);
            }
        };

        renderOrderByTerms(context, sb, renderer, orderByTerms, flipDirection);
    }

    /**
     * The field renderer decides how each sort column appears; direction handling and separators
     * are shared here.
     */
    protected void renderOrderByTerms(IContext context, QueryStringBuilder sb,
            ISelectorLocationRenderer fieldRenderer, OrderByTerms orderByTerms, boolean flipDirection)
            throws InvalidQueryException {
        if (orderByTerms != null) {
            boolean first = true;
            for (OrderByTerm orderByTerm : orderByTerms) {
                if (!first)
                    renderComa(sb);
                else
                    first = false;
                renderOrderByTerm(context, sb, fieldRenderer, orderByTerm, flipDirection);
            }
        }
    }

    /**
     * Writes the field, then ASC or DESC.
     */
    protected void renderOrderByTerm(IContext context, QueryStringBuilder sb, ISelectorLocationRenderer fieldRenderer,
            OrderByTerm orderByTerm, boolean flipDirection) throws InvalidQueryException {
        // Ascending XOR flipDirection: ASCENDING with no flip gives ASC, DESCENDING with flip
        // gives ASC, and ASCENDING with flip gives DESC.
        String direction = (orderByTerm.getDirection() == OrderByTerm.OrderByType.ASCENDING) != flipDirection ? "ASC"
                : "DESC";
        fieldRenderer.renderOrderByTermField(context, sb, orderByTerm.getField());
        sb.append(" " + direction);
    }

    /**
     * Public so dialect code can quote names with the same rules.
     */
    public void renderIdentifier(QueryStringBuilder sb, String value) {
        // The star for all columns must stay unquoted, or it would be read as a column named *.
        if ("*".equals(value)) {
            sb.append(value);
        } else {
            // Locale.ENGLISH keeps the case mapping the same on every system locale.
            if (getUpperCaseIdentifiers())
                value = value.toUpperCase(Locale.ENGLISH);
            sb.append(identifierOpeningQuote + value + identifierClosingQuote);
        }
    }

    /**
     * A null namespace writes just the quoted name; otherwise the result is "namespace"."name"
     * with both parts quoted.
     */
    protected void renderQualifiedIdentifier(QueryStringBuilder sb, String namespace, String value) {
        if (namespace != null) {
            renderIdentifier(sb, namespace);
            sb.append(".");
        }
        renderIdentifier(sb, value);
    }

    /**
     * Writes "UPDATE table", a line break and " SET ", ready for the assignments.
     */
    protected void renderUpdate(QueryStringBuilder sb, Location location) {
        sb.append("UPDATE ");
        renderIdentifier(sb, location.getName());
        sb.append(NEWLINE + " SET ");
    }

    /**
     * Assignments are joined by renderComa.
     */
    protected void renderUpdateTerms(IContext context, QueryStringBuilder sb, UpdateTerms updateTerms)
            throws InvalidQueryException {
        boolean first = true;

        for (UpdateTerm term : updateTerms) {
            if (first)
                first = false;
            else
                renderComa(sb);

            renderUpdateTerm(context, sb, term);
        }
    }

    /**
     * Each assignment is "column = expression"; the value goes through the full expression path,
     * so strings become parameters.
     */
    protected void renderUpdateTerm(IContext context, QueryStringBuilder sb, UpdateTerm updateTerm)
            throws InvalidQueryException {
        renderExpression(sb, updateTerm.getLocation());
        sb.append(" = ");
        renderExpression(context, sb, updateTerm.getValue());
    }

    /**
     * Builds UPDATE ... SET ... and an optional WHERE in that order; without conditions the
     * statement updates every row.
     */
    private QueryStringBuilder renderUpdateStatement(IContext context, UpdateQuery updateQuery)
            throws InvalidQueryException {
        QueryStringBuilder sb = new QueryStringBuilder();
        renderUpdate(sb, updateQuery.getLocation());
        renderUpdateTerms(context, sb, updateQuery.getUpdateTerms());
        // Both calls get the same clause, so the keyword and the conditions appear together or not
        // at all.
        renderWhere(sb, updateQuery.getWhereClause());
        renderWhereClause(context, sb, updateQuery.getWhereClause());
        return sb;
    }

    /**
     * Leaves a trailing space so either the column list or DEFAULT VALUES can follow directly.
     */
    protected void renderInsert(QueryStringBuilder sb, Location location) {
        sb.append("INSERT INTO ");
        renderIdentifier(sb, location.getName());
        sb.append(" ");
    }

    /**
     * Only the column locations are written here; values come from renderInsertValues over the
     * same terms, so the two lists line up.
     */
    protected void renderInsertColumns(QueryStringBuilder sb, UpdateTerms updateTerms) {
        boolean first = true;

        for (UpdateTerm term : updateTerms) {
            if (first)
                first = false;
            else
                renderComa(sb);

            renderInsertColumn(sb, term);
        }
    }

    protected void renderInsertColumn(QueryStringBuilder sb, UpdateTerm updateTerm) {
        renderExpression(sb, updateTerm.getLocation());
    }

    /**
     * Walks the same UpdateTerms in the same order as renderInsertColumns, so the nth value
     * belongs to the nth column.
     */
    protected void renderInsertValues(IContext context, QueryStringBuilder sb, UpdateTerms updateTerms)
            throws InvalidQueryException {
        boolean first = true;

        for (UpdateTerm term : updateTerms) {
            if (first)
                first = false;
            else
                renderComa(sb);

            renderInsertValue(context, sb, term);
        }
    }

    protected void renderInsertValue(IContext context, QueryStringBuilder sb, UpdateTerm updateTerm)
            throws InvalidQueryException {
        renderExpression(context, sb, updateTerm.getValue());
    }

    /**
     * Builds INSERT INTO table (columns), then either a select or VALUES (...), or DEFAULT VALUES
     * when there are no terms.
     */
    private QueryStringBuilder renderInsertStatement(IContext context, InsertQuery insertQuery)
            throws InvalidQueryException {
        QueryStringBuilder sb = new QueryStringBuilder();
        renderInsert(sb, insertQuery.getLocation());

        // Null and empty term lists both lead to the DEFAULT VALUES form.
        if (insertQuery.getInsertTerms() != null && insertQuery.getInsertTerms().size() > 0) {
            sb.append('(');
            renderInsertColumns(sb, insertQuery.getInsertTerms());
            sb.append(')');

            sb.append(NEWLINE);

            // With an insert select, the terms give the column names only; their values are not
            // written.
            if (insertQuery.getInsertSelectQuery() != null) {
                renderSelectQuery(context, sb, insertQuery.getInsertSelectQuery());
            } else {
                sb.append(" VALUES (");
                renderInsertValues(context, sb, insertQuery.getInsertTerms());
                sb.append(")");
            }
        } else {
            // Follows the trailing space from renderInsert, giving INSERT INTO "t" DEFAULT VALUES.
            sb.append("DEFAULT VALUES");
        }

        return sb;
    }

    /**
     * Leaves a trailing space before the optional WHERE.
     */
    protected void renderDelete(QueryStringBuilder sb, Location location) {
        sb.append("DELETE FROM ");
        renderIdentifier(sb, location.getName());
        sb.append(" ");
    }

    /**
     * Without conditions renderWhere and renderWhereClause write nothing, and the statement
     * deletes every row.
     */
    private QueryStringBuilder renderDeleteStatement(IContext context, DeleteQuery deleteQuery)
            throws InvalidQueryException {
        QueryStringBuilder sb = new QueryStringBuilder();

        renderDelete(sb, deleteQuery.getLocation());
        renderWhere(sb, deleteQuery.getWhereClause());
        renderWhereClause(context, sb, deleteQuery.getWhereClause());

        return sb;
    }

    /**
     * One string per command, in the same order as the input.
     */
    public List<String> getAllRenderedQueries(List<SQLCommand> sqlCommands) {
        List<String> rendered = new ArrayList<>();
        for (SQLCommand command : sqlCommands) {
            rendered.add(getRenderedQuery(command));
        }
        return rendered;
    }

    /**
     * Turns a command's SQL and parameter list into a literal SQL string ending in a semicolon.
     */
    protected String getRenderedQuery(SQLCommand sqlCommand) {
        // The parameters are held as a Scala sequence and are converted to a Java list before use.
        List<?> params = JavaConverters.seqAsJavaListConverter(sqlCommand.getParameters()).asJava();
        String value = sqlCommand.getValue();
        String renderedQuery = null;

        // With no parameters the SQL is used as it is, apart from the semicolon step below.
        if (params == null || params.size() == 0) {
            renderedQuery = value;
        } else {
            StringBuffer sb = new StringBuffer();
            // Each '?' takes the next parameter in order; with more '?' than parameters the extra
            // ones stay as '?', and extra parameters are ignored.
            Matcher m = Pattern.compile("\\?").matcher(value);
            // Replace each '?' placeholder with the next rendered parameter value
            Iterator<?> iter = params.iterator();
            while (m.find()) {
                String repl;
                if (iter.hasNext()) {
                    // appendReplacement treats backslash and dollar as special, so both are
                    // escaped and the value is inserted literally; a parameter "a$b" stays "a$b".
                    repl = getRenderedValue(iter.next()).replace("\\", "\\\\").replace("$", "\\$");
                } else {
                    repl = "?";
                }
                m.appendReplacement(sb, repl);
            }
            // Copies the text after the last placeholder.
            m.appendTail(sb);
            renderedQuery = sb.toString();
        }

        // A semicolon is added only when missing, trimming surrounding whitespace at that point;
        // "SELECT 1 " becomes "SELECT 1;", while text already ending in ";" after trimming is
        // returned as it was.
        if (renderedQuery != null && !renderedQuery.trim().endsWith(";")) {
            renderedQuery = renderedQuery.trim() + ";";
        }

        return renderedQuery;
    }

    /**
     * Strings become quoted literals, dates and booleans use this renderer's own value rendering,
     * and any other object uses its toString.
     */
    public String getRenderedValue(Object wlValue) {
        String strValue = wlValue.toString();
        if (wlValue instanceof String) {
            // Single quotes are doubled inside the literal, so x'y is written as 'x''y'.
            strValue = String.format("'%s'", ((String) wlValue).replace("'", "''"));
        } else {
            if (wlValue instanceof Date) {
                QueryStringBuilder sb = new QueryStringBuilder();
                renderExpression(sb, new ValueDate((Date) wlValue));
                strValue = sb.toString();
            } else if (wlValue instanceof Boolean) {
                QueryStringBuilder sb = new QueryStringBuilder();
                renderExpression(sb, ValueBoolean.getInstance((Boolean) wlValue));
                strValue = sb.toString();
            }
        }
        return strValue;
    }

    /**
     * Lets a dialect swap the "||" used for string concatenation in expression groups.
     */
    public final void setStringOperatorType(String stringOperatorType) {
        this.stringOperatorType = stringOperatorType;
    }

    /**
     * Exposes the mapper this renderer was built with.
     */
    public final Mapper getMapper() {
        return mapper;
    }
}
