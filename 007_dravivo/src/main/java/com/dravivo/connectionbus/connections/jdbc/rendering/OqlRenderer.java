/*
 * Turns OQL query trees (select, update, insert and delete queries and single expressions) into
 * SQL text that accumulates in a QueryStringBuilder. Each public render method creates a fresh
 * builder and walks the tree through protected renderX helpers, which append text strictly left to
 * right. Expression output dispatches on the runtime type of a SelectColumn. Dialect-specific
 * parts are left to subclasses: the layout of non-union and union selects, and date part and date
 * difference functions. The instance holds mutable state, the prettify flag and an indent level,
 * that indent()/unindent() pairs change during one render. getRenderedQuery later puts rendered
 * parameter values into the '?' placeholders of a finished command to give readable SQL.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.rendersnippets.ISelectorLocationRenderer;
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
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause.WhereClauseOperatorType;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType;
import com.dravivo.connectionbus.util.SqlWriter;
import com.dravivo.shared.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scala.collection.JavaConverters;

/**
 * Subclasses supply the identifier quote characters and a Mapper through the constructor, and
 * implement the abstract select layout and date function methods; everything else can be
 * overridden piecemeal because the helpers are protected.
 */
public abstract class OqlRenderer extends OqlRendererBase implements IOqlRenderer, ILikeWorkaround {
    // identifierOpeningQuote/identifierClosingQuote used for quoting identifiers, can differ between databases
    protected char identifierOpeningQuote;
    protected char identifierClosingQuote;

    // Can be set using setPrettify()
    private boolean prettify;
    /**
     * Number of two-space steps written after each line break in prettify mode; nested clauses
     * raise it and lower it again, so every indent() must be matched by an unindent() within the
     * same rendering step or later lines drift.
     */
    private int indentLevel;

    /**
     * When true, LIKE terms first go through applyUpperOnExpr/applyUpperOnValue so both sides can
     * be compared case-insensitively; it is protected and starts false, so a subclass has to
     * switch it on.
     */
    protected boolean useILikeWorkaround = false;
    /**
     * Used only to translate CAST target data types into SQL column definitions; also handed out
     * through getMapper.
     */
    private Mapper mapper;

    /**
     * Written instead of the group item's own operator when an ADDITION joins two items and either
     * of them is string-typed; defaults to "||" and can be replaced with setStringOperatorType for
     * dialects that concatenate differently.
     */
    private String stringOperatorType = "||";

    /*
     * identifierOpeningQuote/identifierClosingQuote used for quoting identifiers, can differ between databases
     */
    public OqlRenderer(char identifierOpeningQuote, char identifierClosingQuote, Mapper mapper) {
        this.identifierOpeningQuote = identifierOpeningQuote;
        this.identifierClosingQuote = identifierClosingQuote;
        this.mapper = mapper;

        // Compact output is the default, so every soft break becomes a single space until
        // setPrettify(true) is called.
        prettify = false;
        indentLevel = 0;
    }

    @Override
    public void setPrettify(boolean p) {
        prettify = p;
    }

    @Override
    public QueryStringBuilder render(SelectQuery query) throws InvalidQueryException {
        // A new builder per call means the parameter values collected while rendering belong to
        // this query alone.
        QueryStringBuilder result = new QueryStringBuilder();
        renderSelectQuery(result, query);
        return result;
    }

    @Override
    public QueryStringBuilder render(UpdateQuery query) {
        // This override declares no checked exception, so an InvalidQueryException from the update
        // rendering is rethrown wrapped in a ConnectionBusRuntimeException.
        try {
            return renderUpdateStatement(query);
        } catch (InvalidQueryException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    @Override
    public QueryStringBuilder render(InsertQuery query) throws InvalidQueryException {
        return renderInsertStatement(query);
    }

    @Override
    public QueryStringBuilder render(DeleteQuery query) throws InvalidQueryException {
        return renderDeleteStatement(query);
    }

    @Override
    public QueryStringBuilder render(SelectColumn expr) {
        // Renders one standalone expression, including a leading unary minus if the column carries
        // one, into its own builder.
        QueryStringBuilder result = new QueryStringBuilder();
        renderExpression(result, expr);
        return result;
    }

    /**
     * Soft breaks are the only place where prettify matters: compact mode writes one space,
     * prettify mode writes the platform line separator followed by two spaces per indent level,
     * e.g. indentLevel 2 gives a newline and four spaces.
     */
    protected void renderSoftBreak(QueryStringBuilder query) {
        if (!prettify) {
            query.append(' ');
        } else {
            query.append(System.lineSeparator());
            // only indent when the prettify option is enabled
            for (int i = 0; i < indentLevel; i++) {
                query.append("  ");
            }
        }
    }

    protected void indent() {
        indentLevel++;
    }

    protected void unindent() {
        indentLevel--;
    }

    /**
     * Each member select is wrapped in parentheses and laid out by the subclass's
     * renderUnionQueryPart; between members the keyword UNION sits between two soft breaks. For
     * members A, B, C where only C has isUnionAll set, the compact result is (A) UNION (B) UNION
     * ALL (C).
     */
    protected void renderUnionQuery(QueryStringBuilder result, SelectQuery query) throws InvalidQueryException {
        boolean firstSelectQuery = true;
        for (SelectQuery selectQuery : query.getSelectQueries()) {
            if (firstSelectQuery) {
                firstSelectQuery = false;
            } else {
                renderSoftBreak(result);
                result.append("UNION");
                // The ALL flag is read from the member that follows the keyword, so the first
                // member's flag never affects the output.
                if (selectQuery.isUnionAll()) {
                    result.append(" ALL");

                }
                renderSoftBreak(result);
            }
            result.append("(");
            renderUnionQueryPart(result, selectQuery);
            result.append(")");
        }
    }

    /**
     * Union queries render all member parts first and then let the subclass append the union's
     * main part after them; plain selects are laid out entirely by the subclass.
     */
    protected void renderSelectQuery(QueryStringBuilder result, SelectQuery query)
            throws InvalidQueryException {
        if (query.isUnion()) {
            renderUnionQuery(result, query);
            renderUnionMainPart(result, query);
        } else {
            renderNonUnionQuery(result, query);
        }
    }

    /**
     * Dialect hooks: the complete layout of a plain select, what follows the member list of a
     * union, and how one union member is laid out inside its parentheses.
     */
    public abstract void renderNonUnionQuery(QueryStringBuilder result, SelectQuery query) throws InvalidQueryException;
    public abstract void renderUnionMainPart(QueryStringBuilder result, SelectQuery query) throws InvalidQueryException;
    public abstract void renderUnionQueryPart(QueryStringBuilder result, SelectQuery query) throws InvalidQueryException;

    /**
     * Writes only the keyword and the optional DISTINCT, each with a trailing space; the column
     * list is appended afterwards by renderSelectColumns.
     */
    protected void renderSelect(QueryStringBuilder result, boolean distinct) {
        result.append("SELECT ");
        if (distinct) {
            result.append("DISTINCT ");
        }
    }

    protected void renderSelectColumns(QueryStringBuilder result, SelectColumns selectColumns) throws InvalidQueryException {
        renderSelectColumns(result, selectColumns, false);
    }

    /**
     * Columns are separated by commas, and null or empty input appends nothing. With more than one
     * column each column starts on its own soft break one level deeper; a single column follows
     * the keyword directly. With quote characters '"' and two locations a and b, compact output
     * after renderSelect is SELECT  "a", "b", with two spaces because the soft break precedes the
     * first column too.
     */
    protected void renderSelectColumns(QueryStringBuilder result, SelectColumns selectColumns, boolean asNeeded) throws InvalidQueryException {
        boolean first = true;
        if (selectColumns != null && selectColumns.size() > 0) {
            // Indentation is raised only for multi-column lists, and the matching unindent below
            // uses the same size test, so the level stays balanced.
            if (selectColumns.size() > 1) {
                indent();
            }
            for (int i = 0; i < selectColumns.size(); i++) {
                if (!first) {
                    result.append(',');
                } else {
                    first = false;
                }
                if (selectColumns.size() > 1) {
                    renderSoftBreak(result);
                }
                renderSelectColumn(result, selectColumns.get(i), asNeeded);
            }
            if (selectColumns.size() > 1) {
                unindent();
            }
        }
    }

    protected void renderSelectColumn(QueryStringBuilder result, SelectColumn selectColumn) throws InvalidQueryException {
        renderSelectColumn(result, selectColumn, false);
    }

    /**
     * An alias is written only when it is non-null and not empty, as a quoted identifier after one
     * space; asNeeded adds the AS keyword in between for dialects that require it.
     */
    protected void renderSelectColumn(QueryStringBuilder result, SelectColumn selectColumn, boolean asNeeded) throws InvalidQueryException {
        renderExpression(result, selectColumn);
        if (selectColumn.getAlias() != null && !selectColumn.getAlias().equals("")) {
            result.append(" ");
            if (asNeeded) {
                result.append("AS ");
            }
            renderIdentifier(result, selectColumn.getAlias());
        }
    }

    /**
     * Always returns false so callers can write first = renderComma(result, first) in a loop: the
     * first call writes nothing and every later call writes ", ".
     */
    protected boolean renderComma(QueryStringBuilder result, boolean first) {
        if (!first) {
            result.append(", ");
        }
        return false;
    }

    protected void renderFrom(QueryStringBuilder result) {
        renderSoftBreak(result);
        result.append("FROM ");
    }

    /**
     * A Location becomes its quoted table name; a SubQuery becomes its nested select inside
     * parentheses, placed on its own line one indent level deeper when prettified. Any other
     * element type throws InvalidQueryException.
     */
    protected void renderFrom(QueryStringBuilder result, FromClauseElement fromExpr) throws InvalidQueryException {
        String alias;
        if (fromExpr instanceof Location) {
            Location location = (Location) fromExpr;
            renderIdentifier(result, location.getName());
            alias = location.getAlias();
        } else if (fromExpr instanceof SubQuery) {
            result.append('(');
            indent();
            renderSoftBreak(result);
            SubQuery query = (SubQuery) fromExpr;
            renderSelectQuery(result, query.getQuery());
            unindent();
            renderSoftBreak(result);
            result.append(')');
            alias = query.getAlias();
        } else {
            throw new InvalidQueryException("Unknown from expression type: " + FromClauseElement.class);
        }
        // The alias of either kind goes through renderQualifierAlias, and only when it is
        // non-empty.
        if (alias != null && !alias.equals("")) {
            result.append(" ");
            renderQualifierAlias(result, alias);
        }
    }

    /**
     * Hook for dialects that need a different alias syntax in FROM and JOIN; by default it is the
     * quoted alias alone.
     */
    protected void renderQualifierAlias(QueryStringBuilder result, String alias) {
        renderIdentifier(result, alias);
    }

    /**
     * A null clause writes nothing, not even the FROM keyword; otherwise the elements follow the
     * keyword separated by ", ".
     */
    protected void renderFromClause(QueryStringBuilder result, FromClause from) throws InvalidQueryException {
        if (from != null) {
            renderFrom(result);
            boolean first = true;
            for (FromClauseElement fromClauseElement : from.getElements()) {
                first = renderComma(result, first);
                renderFrom(result, fromClauseElement);
            }
        }
    }

    /**
     * Each join starts on a soft break and writes the operator's string form, the target rendered
     * like a FROM element, and an ON condition only when the join has a where clause. A null join
     * clause writes nothing.
     */
    protected void renderJoinClause(QueryStringBuilder query, JoinClause joinClause) throws InvalidQueryException {
        if (joinClause != null) {
            for (JoinClauseElement joinElment : joinClause.getElements()) {
                renderSoftBreak(query);
                query.append(joinElment.getOperator().toString());
                query.append(' ');
                renderFrom(query, joinElment.getFromLocation());
                if (joinElment.getWhereClause() != null) {
                    query.append(" ON ");
                    renderWhereClause(query, joinElment.getWhereClause());
                }
            }
        }
    }

    /**
     * The namespace is appended raw, without quoting or name validation, followed by a dot.
     */
    protected void renderNameSpace(QueryStringBuilder query, String namespace) {
        query.append(namespace);
        query.append(".");
    }

    /**
     * Writes only the keyword, preceded by a soft break, when the clause has at least one item;
     * the caller follows with renderWhereClause, which performs the same emptiness check, so an
     * empty clause yields no WHERE at all.
     */
    protected void renderWhere(QueryStringBuilder result, WhereClause whereClause) {
        if (whereClause != null && whereClause.getItems() != null && whereClause.getItems().size() > 0) {
            renderSoftBreak(result);
            result.append("WHERE ");
        }
    }

    /**
     * Same rule as renderWhere but for HAVING: the keyword appears only when the clause has items.
     */
    protected void renderHaving(QueryStringBuilder result, WhereClause havingClause) {
        if (havingClause != null && havingClause.getItems() != null && havingClause.getItems().size() > 0) {
            renderSoftBreak(result);
            result.append("HAVING ");
        }
    }

    /**
     * Used when a where item appears in expression position; a nested clause is rendered without
     * extra parentheses here, and anything that is not a WhereClause is cast to WhereTerm, so
     * another item type raises ClassCastException.
     */
    private void renderWhereClauseItem(QueryStringBuilder result, WhereClauseItem item) throws InvalidQueryException {
        if (item instanceof WhereClause) {
            renderWhereClause(result, (WhereClause) item);
        } else {
            renderWhereTerm(result, (WhereTerm)item);
        }
    }

    /**
     * Items are joined by the clause's relationship operator, each later item placed after a soft
     * break; nested clauses get parentheses so their own operator cannot mix with this one. A null
     * clause or an empty item list writes nothing.
     */
    public void renderWhereClause(QueryStringBuilder result, WhereClause whereClause) throws InvalidQueryException {
        if (whereClause != null) {
            List<WhereClauseItem> subItems = whereClause.getItems();
            if (subItems != null && subItems.size() > 0) {
                // A negated clause gets NOT, plus parentheses only with more than one item: for
                // items t1 and t2 joined by OR the output is NOT (t1 OR t2), while one item gives
                // NOT t1.
                if (whereClause.mustDeny()) {
                    result.append("NOT ");
                    if (subItems.size() > 1) {
                        result.append('(');
                    }
                }
                boolean first = true;
                for (WhereClauseItem subItem : subItems) {
                    if (!first) {
                        renderSoftBreak(result);
                        renderRelationshipOperator(result, whereClause.getWhereClauseOperatorType());
                    } else {
                        first = false;
                        // The indent is raised once, on the first item, so prettified continuation
                        // lines of the clause sit one level deeper; the single unindent after the
                        // loop restores it.
                        indent();
                    }
                    if (subItem instanceof WhereClause) { // also a subClause
                        result.append('(');
                        renderWhereClause(result, (WhereClause) subItem);
                        result.append(')');
                    } else if (subItem instanceof WhereTerm){
                        renderWhereTerm(result, (WhereTerm) subItem);
                    }
                }
                unindent();
                if (whereClause.mustDeny() && subItems.size() > 1) {
                    result.append(')');
                }
            }
        }
    }

    /**
     * Renders the left side of the WHERE term.
     *
     * @return true if the left side of the expression is rendered, false if it was empty.
     */
    protected boolean renderWhereTermLeftExpression(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        // With the LIKE workaround enabled, applyUpperOnExpr may write the left side itself and
        // return true; when it returns false the plain expression is rendered instead. A null left
        // side writes nothing and returns false, which tells the caller not to put a space before
        // the operator.
        if (useILikeWorkaround && isLike(term) && applyUpperOnExpr(result, term.getLeftElementField())) {
            return true;
        } else if (term.getLeftElementField() != null) {
            renderExpression(result, term.getLeftElementField());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders the right side of the WHERE term (case-insensitive if necessary).
     */
    protected void renderWhereTermRightExpression(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        // Tries the LIKE workaround first and stops if applyUpperOnValue wrote the right side.
        // Otherwise constant values, BETWEEN ranges, LIKE patterns and general expressions each
        // take their own path; a missing right side is rendered as the constant true.
        if (useILikeWorkaround && isLike(term) && applyUpperOnValue(result, term.getRightElementField())) {
            return;
        }

        if (term.getRightElementField() != null) {
            SelectColumn field = term.getRightElementField();
            if (field instanceof Value) {
                // The Value overload of renderExpression does not write a unary minus itself, so
                // for constants it is added here, once.
                if (SelectColumn.OperatorType.SUBTRACTION.equals(field.getOperatorType())) {
                    result.append(field.getOperatorType());
                }
                // BETWEEN needs a ValueSequence and uses its first two values, e.g. values 1 and
                // 10 give 1 AND 10; later values are ignored, and a sequence with fewer than two
                // values fails in List.get.
                if (WhereTerm.WhereTermOperatorType.BETWEEN.equals(term.getWhereTermOperatorType())) {
                    if (field instanceof ValueSequence) {
                        List<Value> values = ((ValueSequence) field).getValues();
                        renderExpression(result, values.get(0));
                        result.append(" AND ");
                        renderExpression(result, values.get(1));
                    } else {
                        throw new ConnectionBusRuntimeException("Unknown count of parameters for operator BETWEEN: " + term);
                    }
                } else {
                    // An unknown value on the right of LIKE goes through renderLikeExpression so
                    // the pattern can be treated specially; every other constant goes through the
                    // Value overload.
                    if (isLike(term) && field instanceof ValueUnknown) {
                        renderLikeExpression(result, (ValueUnknown) field);
                    } else {
                        renderExpression(result, (Value) field);
                    }
                }
            } else {
                // Non-constant right sides use the SelectColumn overload, which writes any unary
                // minus itself.
                renderExpression(result, field);
            }
        } else {
            // A term without a right side is rendered as comparing against the boolean true
            // constant.
            renderExpression(result, ValueBoolean.getInstanceTrue());
        }
    }

    /**
     * The inequality expansion in prerenderWhereTerm gets the first chance; only when it declines
     * is the term rendered as written.
     */
    protected void renderWhereTerm(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        if (!prerenderWhereTerm(result, term)) {
            internalRenderWhereTerm(result, term);
        }
    }

    /**
     * Expands an inequality between a location and a non-null constant into a parenthesized OR
     * with a location IS NULL term, so rows where the location is NULL also match; under SQL null
     * semantics the plain comparison alone would exclude them. Returns true only when it has
     * written output.
     */
    private boolean prerenderWhereTerm(QueryStringBuilder result, WhereTerm term) throws InvalidQueryException {
        boolean mustDeny = term.mustDeny();
        WhereTermOperatorType opType = term.getWhereTermOperatorType();
        // Only two cases qualify: NOT_EQUAL without negation, and EQUAL with negation, which is
        // the same inequality. The constant may stand on either side, but one side must be a
        // SelectorLocation and the other a Value, or nothing is expanded.
        if ((WhereTermOperatorType.NOT_EQUAL.equals(opType) && !mustDeny)
                || (WhereTermOperatorType.EQUAL.equals(opType) && mustDeny)) {
            SelectorLocation location = null;
            Value value = null;
            if (term.getLeftElementField() instanceof SelectorLocation) {
                if (term.getRightElementField() instanceof Value) {
                    location = (SelectorLocation) term.getLeftElementField();
                    value = (Value) term.getRightElementField();
                } else {
                    return false;
                }
            } else if (term.getRightElementField() instanceof SelectorLocation) {
                if (term.getLeftElementField() instanceof Value) {
                    location = (SelectorLocation) term.getRightElementField();
                    value = (Value) term.getLeftElementField();
                } else {
                    return false;
                }
            } else {
                return false;
            }
            // Comparisons with NULL are left to internalRenderWhereTerm, which turns them into IS
            // tests instead.
            if (value instanceof ValueNull) {
                return false;
            }
            // For location a compared with a constant, the output is an opening parenthesis, the
            // original term, a space, the OR operator, a IS NULL, and a closing parenthesis; the
            // parentheses keep the OR from binding to a surrounding AND.
            result.append('(');
            internalRenderWhereTerm(result, term);
            result.append(' ');
            renderRelationshipOperator(result, WhereClauseOperatorType.OR);
            internalRenderWhereTerm(result, new WhereTerm(WhereTermOperatorType.IS, location, ValueNull.getInstance()));
            result.append(')');
            return true;
        }
        return false;
    }

    /**
     * Writes an optional NOT, the left side, the operator and the right side. Comparisons against
     * NULL are rewritten first so that EQUAL and NOT_EQUAL become IS tests.
     */
    protected void internalRenderWhereTerm(QueryStringBuilder result, WhereTerm term)
            throws InvalidQueryException {
        boolean mustDeny = term.mustDeny();
        WhereTermOperatorType opType = term.getWhereTermOperatorType();
        boolean isValueNull = false;
        if (term.getRightElementField() instanceof ValueNull) {
            isValueNull = true;
        } else if (term.getLeftElementField() instanceof ValueNull) {
            // A NULL on the left is swapped to the right side; this changes the term object
            // itself, so it stays swapped after rendering.
            term.setLeftElementField(term.getRightElementField());
            term.setRightElementField(ValueNull.getInstance());
            isValueNull = true;
        }
        // EQUAL becomes IS, and NOT_EQUAL becomes IS with the negation flipped, e.g. a NOT_EQUAL
        // NULL without negation is written NOT a IS NULL.
        if (isValueNull) {
            if (WhereTermOperatorType.EQUAL.equals(opType)) {
                opType = WhereTermOperatorType.IS;
            } else if (WhereTermOperatorType.NOT_EQUAL.equals(opType)) {
                opType = WhereTermOperatorType.IS;
                mustDeny = !mustDeny;
            }
        }
        // The negation precedes the whole term rather than sitting next to the operator.
        if (mustDeny) {
            result.append("NOT ");
        }
        // A left or right side that is itself a clause or term is wrapped in parentheses so its
        // operators stay grouped.
        boolean leftHasSubclause = term.getLeftElementField() instanceof WhereClauseItem;
        if (leftHasSubclause) {
            result.append("(");
        }
        boolean hasLeft = renderWhereTermLeftExpression(result, term);
        if (leftHasSubclause) {
            result.append(")");
        }
        // A null operator writes neither the operator nor the spaces around it; the space before
        // the operator is also skipped when the left side wrote nothing.
        if (opType != null) {
            if (hasLeft) {
                result.append(" ");
            }
            renderOperator(result, opType);
            result.append(" ");
        }

        boolean rightHasSubclause = term.getRightElementField() instanceof WhereClauseItem;
        if (rightHasSubclause) {
            result.append("(");
        }
        renderWhereTermRightExpression(result, term);
        if (rightHasSubclause) {
            result.append(")");
        }
    }

    /**
     * A null expression is passed on and then rejected with InvalidQueryException by
     * renderExpressionWithoutOperator.
     */
    public void renderExpression(QueryStringBuilder result, SelectColumn expr) throws InvalidQueryException {
        // operator subtraction is the unary operator minus, rendered before expression
        if (expr != null && SelectColumn.OperatorType.SUBTRACTION.equals(expr.getOperatorType())) {
            result.append(expr.getOperatorType());
        }
        renderExpressionWithoutOperator(result, expr);
    }

    /**
     * A one-part location is a quoted identifier, and a two-part location is qualifier.name, e.g.
     * parts t and col with '"' quotes give "t"."col"; any other number of parts throws
     * ConnectionBusRuntimeException.
     */
    protected void renderExpression(QueryStringBuilder result, SelectorLocation expr) {
        switch (expr.size()) {
        case 1:
            renderIdentifier(result, expr.get(0));
            break;
        case 2:
            renderQualifiedIdentifier(result, expr.get(0), expr.get(1));
            break;
        default:
            throw new ConnectionBusRuntimeException("Unexpected number of selector location elements: " + expr.size());
        }
    }

    /**
     * Writes the aggregate function's string form, then the argument in parentheses, with DISTINCT
     * inside the parentheses when requested.
     */
    protected void renderExpression(QueryStringBuilder result, AggregateExpr expr) throws InvalidQueryException {
        result.append(expr.getAggregateFunction().toString());
        result.append('(');
        // DISTINCT is placed inside the parentheses, the form standard SQL uses for aggregates
        // such as COUNT.
        if (expr.mustDistinctAggregate()) {
            result.append("DISTINCT ");
        }
        renderExpression(result, expr.getExpr());
        result.append(')');
    }

    /**
     * Dispatches on the constant's runtime type; types not matched by any earlier branch fall
     * through to their plain value string.
     */
    public void renderExpression(QueryStringBuilder result, Value expr) {
        if (expr instanceof ValueIdentifier) {
            // Identifier values are written inline as their long number, not as parameters.
            result.append(((ValueIdentifier) expr).getValue().toLong());
        } else if (expr instanceof ValueUnknown) {
            renderExpression(result, (ValueUnknown)expr);
        } else if (expr instanceof ValueBoolean) {
            renderExpression(result, (ValueBoolean)expr);
        } else if (expr instanceof ValueString) {
            // Strings are converted to unknown values so they are written and registered as
            // parameters like any other unknown value.
            ValueUnknown unknown = ValueUnknown.getInstanceWithValue(((ValueString)expr).getValue());
            renderExpression(result, unknown);
        } else if (expr instanceof ValueDate) {
            renderExpression(result, (ValueDate)expr);
        } else if (expr instanceof ValueSequence) {
            // Sequences become a parenthesized, comma-separated list of their elements, each
            // rendered through this method again; an empty sequence gives ().
            ValueSequence<?> list = (ValueSequence<?>) expr;
            result.append('(');
            Iterator<?> it = list.iterator();
            if (it.hasNext()) {
                renderExpression(result, (Value) it.next());

                while (it.hasNext()) {
                    result.append(", ");
                    renderExpression(result, (Value) it.next());
                }
            }
            result.append(')');
        } else if (!(expr instanceof ValueString)) {
            result.append(expr.toValueString());
        }
    }

    protected void renderExpression(QueryStringBuilder result, ValueBoolean expr) {
        result.append(expr.toValueString());
    }

    /**
     * Dates are written inline as quoted text in the yyyyMMdd HH:mm:ss pattern, using the
     * formatter that DateUtils creates: eight date digits, a space and the time, all inside single
     * quotes.
     */
    protected void renderExpression(QueryStringBuilder result, ValueDate expr) {
        SimpleDateFormat df = DateUtils.createSimpleDateFormat("yyyyMMdd HH:mm:ss");
        String strValue = df.format(expr.getValue());
        result.append(String.format("'%s'", strValue));
    }

    /**
     * Writes the value string and registers the value as a parameter on the builder in the same
     * step, so the order of registered parameters follows the order in which the values appear in
     * the text.
     */
    protected void renderExpression(QueryStringBuilder result, ValueUnknown expr) {
        result.append(expr.toValueString());
        result.addParameterValue(expr);
    }

    /**
     * Renders a parenthesized sequence of items joined by their operators. An ADDITION turns into
     * the string operator when the current or the previous item has primitive type String, Enum or
     * HashString.
     */
    protected void renderExpression(QueryStringBuilder result, SelectColumnGroup expr) throws InvalidQueryException {
        boolean first = true;
        boolean lastIsQuoted = false;
        boolean currentIsQuoted = false;
        boolean stringConcat = false;

        result.append('(');
        for (SelectColumn item : expr) {
            currentIsQuoted = false;
            IMetaPrimitive.PrimitiveType primitiveType = item.getPrimitiveType();
            if (primitiveType != null) {
                currentIsQuoted =
                        IMetaPrimitive.PrimitiveType.String.equals(primitiveType)
                        || IMetaPrimitive.PrimitiveType.Enum.equals(primitiveType)
                        || IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType);
            }
            // The decision is made pairwise: for items a (String), then b and c (both Integer)
            // joined by ADDITION, b follows a quoted item and gets ||, while c follows the
            // unquoted b and keeps its own operator.
            stringConcat = lastIsQuoted || currentIsQuoted;
            lastIsQuoted = currentIsQuoted;
            renderSelectColumnGroupExpression(result, item, first, stringConcat);
            if (first) {
                first = false;
            }
        }
        result.append(')');
    }
    
    /**
     * Writes only the nested select; the expression dispatcher adds the parentheses around it.
     */
    private void renderExpression(QueryStringBuilder result, SubQuery expr) throws InvalidQueryException {
    	renderSelectQuery(result, expr.getQuery());
    }

    /**
     * Dispatches on the expression's runtime type, and the first matching instanceof check in this
     * order wins. No unary minus is written here; that is left to renderExpression.
     */
    protected void renderExpressionWithoutOperator(QueryStringBuilder result, SelectColumn expr) throws InvalidQueryException {
        if (expr instanceof SelectorLocation) {
            renderExpression(result, (SelectorLocation) expr);
        } else if (expr instanceof AggregateExpr) {
            renderExpression(result, (AggregateExpr) expr);
        } else if (expr instanceof Value) {
            renderExpression(result, (Value) expr);
        } else if (expr instanceof SelectColumnGroup) {
            renderExpression(result, (SelectColumnGroup) expr);
        } else if (expr instanceof ExtendedFunction) {
            renderExtendedFunction(result, (ExtendedFunction) expr);
        } else if (expr instanceof CaseExpr) {
            renderCaseExpr(result, (CaseExpr) expr);
        } else if (expr instanceof WhereClauseItem) {
            renderWhereClauseItem(result, (WhereClauseItem) expr);
        } else if (expr instanceof SubQuery) {
        	// A subquery in expression position is parenthesized and, when prettified, placed on
        	// its own line one indent level deeper.
        	result.append('(');
            indent();
            renderSoftBreak(result);
            renderExpression(result, (SubQuery)expr);
            unindent();
            renderSoftBreak(result);
            result.append(')');
        } else if (expr == null) {
            throw new InvalidQueryException("Unknown null expression.");
        } else {
            throw new InvalidQueryException("Unknown expression type: " + expr.getClass().toString());
        }
    }

    /**
     * An item's operator type is treated as the binary operator joining it to the previous item,
     * so it is written between them and never as a unary minus; the first item's operator is not
     * written at all.
     */
    protected void renderSelectColumnGroupExpression(QueryStringBuilder result, SelectColumn expr, boolean first,
            boolean stringConcat) {
        if (!first) {
            result.append(' ');
            // Only ADDITION is replaced by the string operator; other operators are kept even
            // between string items.
            if (SelectColumn.OperatorType.ADDITION.equals(expr.getOperatorType()) && stringConcat) {
                result.append(stringOperatorType);
            } else {
                result.append(expr.getOperatorType());
            }
            result.append(' ');
        }
        renderExpressionWithoutOperator(result, expr);
    }

    /**
     * Typed functions with their own syntax go to dedicated renderers; UPPER, LOWER, REPLACE and
     * COALESCE are written generically under their enum name.
     */
    protected void renderExtendedFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        if (fn.getFunctionType() != null) {
            switch (fn.getFunctionType()) {
            case DATEPART:
                renderDatePartFunction(query, fn);
                break;
            case DATEDIFF:
                renderDateDiffFunction(query, fn);
                break;
            case CAST:
                renderCastFunction(query, fn);
                break;
            case ROUND:
                renderRoundFunction(query, fn);
                break;
            case LENGTH:
                renderLengthFunction(query, fn);
                break;
            case LEFT:
                renderLeftFunction(query, fn);
                break;
            case UPPER:
            case LOWER:
            case REPLACE:
            case COALESCE:
                renderFunction(query, fn.getFunctionType().name(), fn);
                break;
            }
        } else {
            // A function without a type is written generically under its own function name.
            renderFunction(query, fn.getFunctionName(), fn);
        }
    }

    /**
     * Walks every element of the function in order, separated by ", ": columns are rendered as
     * expressions and any other element is appended through its string form. For example, COALESCE
     * over location a and another column gives COALESCE("a", followed by the second column.
     */
    private void renderFunction(QueryStringBuilder query, String functionName, ExtendedFunction fn) {
        query.append(functionName);
        query.append('(');

        boolean first = true;

        for (Object colOrType : fn) {
            first = renderComma(query, first);
            if (colOrType instanceof SelectColumn) {
                renderExpression(query, (SelectColumn) colOrType);
            } else {
                query.append(colOrType);
            }
        }
        query.append(')');
    }


    /**
     * Only the first column argument is used; a function without arguments fails in Iterator.next.
     * The function name comes from a hook so dialects can rename it.
     */
    protected void renderLengthFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        renderLengthFunctionName(query);
        query.append('(');
        Iterator iter = fn.getSelectColumnsIterator();
        renderExpression(query, (SelectColumn)iter.next());
        query.append(')');
    }

    protected void renderLengthFunctionName(QueryStringBuilder query) {
        query.append("LENGTH");
    }

    /**
     * LEFT(input, n) is rendered in standard SQL substring form as SUBSTRING(input FROM 1 FOR n);
     * the first column is the input, the second is the length, and any further columns are
     * ignored.
     */
    protected void renderLeftFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        query.append("SUBSTRING(");
        Iterator iter = fn.getSelectColumnsIterator();
        SelectColumn input = (SelectColumn) iter.next();
        SelectColumn nrText = (SelectColumn) iter.next();
        renderExpression(query, input);
        query.append(" FROM 1 FOR ");
        renderExpression(query, nrText);
        query.append(')');
    }

    /**
     * The first column argument is the value to round and the next one is the number of decimals,
     * with later columns overwriting it; elements that are not columns are skipped. With only one
     * column the decimals part is null and renderExpression rejects it.
     */
    protected void renderRoundFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        query.append("ROUND(");
        SelectColumn toRound = null;
        SelectColumn nrDecimals = null;
        int counter = 0;

        for (Object colOrType : fn) {
            if (colOrType instanceof SelectColumn) {
                if (counter++ == 0) {
                    toRound = (SelectColumn) colOrType;
                } else {
                    nrDecimals = (SelectColumn) colOrType;
                }
            }
        }
        renderExpression(query, toRound);
        query.append(", ");
        renderExpression(query, nrDecimals);
        query.append(')');
    }

    /**
     * The function's elements are read in order: the last column is the value to cast, a DataType
     * sets the target, and each Integer is interpreted by the DataType seen before it. For
     * example, column x, DECIMAL, 10, 2 gives CAST(x AS <decimal definition>(10, 2)).
     */
    protected void renderCastFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        query.append("CAST(");
        SelectColumn what = null;
        DataType toDataType = null;
        Integer size = null;
        Integer precision = null;
        Integer scale = null;

        for (Object colOrType : fn) {
            if (colOrType instanceof SelectColumn) {
                what = (SelectColumn) colOrType;
            } else if (colOrType instanceof DataType) {
                toDataType = (DataType) colOrType;
            } else if (colOrType instanceof Integer) {
                // This switch needs a DataType before the first Integer: switching on a null type
                // throws NullPointerException. For STRING each Integer replaces the size; for
                // DECIMAL the first one is the precision and later ones replace the scale; other
                // types ignore them.
                switch (toDataType) {
                case STRING:
                    size = (Integer) colOrType;
                    break;
                case DECIMAL:
                    if (precision == null) {
                        precision = (Integer) colOrType;
                    } else {
                        scale = (Integer) colOrType;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // The cast expression is rendered through the SelectColumn overload, so a missing column
        // is rejected there with InvalidQueryException.
        renderExpression(query, what);
        query.append(" AS ");
        renderCastDataType(query, toDataType, size, precision, scale);
        query.append(')');
    }

    /**
     * Renders a bare target type with no size, precision or scale, so a DECIMAL falls back to the
     * default precision and scale.
     */
    protected void renderCastDataType(QueryStringBuilder query, DataType dataType) {
        renderCastDataType(query, dataType, null, null, null);
    }

    protected void renderCastDataType(QueryStringBuilder query, DataType dataType, Integer size, Integer precision, Integer scale) {
        // The base type name comes from the mapper's column definition for the data type's
        // primitive type. STRING adds (size) only when a size is given; DECIMAL adds (p) or (p,
        // s), or (28, 8) when no precision is given; other types get no suffix.
        query.append(mapper.getSqlColumnDefinition(Mapper.getSqlColumnType(dataType.toPrimitiveType())));
        switch (dataType) {
            case STRING:
                if (size != null) {
                    query.append('(').
                            append(size).
                            append(')');
                }
            break;
            case DECIMAL:
                if (precision != null) {
                    query.append('(').
                            append(precision);
                    if (scale != null) {
                        query.append(", ").append(scale);
                    }
                    query.append(')');
                } else {
                    query.append("(28, 8)");
                }
            break;
        }    }

    /**
     * The simple form CASE x WHEN w THEN t ... END is used when a switch expression is present,
     * otherwise the searched form CASE WHEN condition THEN t ... END; ELSE is written only when
     * present. append returns the builder, so each keyword is written just before its expression.
     */
    protected void renderCaseExpr(QueryStringBuilder query, CaseExpr expr ) throws InvalidQueryException {
        query.append("CASE");
        if (expr.getSwitchExpr() != null)
            renderExpression(query.append(' '), expr.getSwitchExpr());

        for (CaseExpr.WhenClause whenClause : expr.getWhenClauses()) {
            renderExpression(query.append(" WHEN "), whenClause.getWhenExpr());
            renderExpression(query.append(" THEN "), whenClause.getThenExpr());
        }

        if (expr.getElseExpr() != null)
            renderExpression(query.append(" ELSE "), expr.getElseExpr());

        query.append(" END");
    }

    /**
     * Collects the date part, the date expression (the last column wins) and an optional time zone
     * in any order, then hands them to the dialect; without a date part nothing is written.
     */
    private void renderDatePartFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        DatePartType datePart = null;
        SelectColumn dateExpr = null;
        TimeZone timeZone = null;

        for (Object colOrType : fn) {
            if (colOrType instanceof DatePartType) {
                datePart = (DatePartType) colOrType;
            } else if (colOrType instanceof SelectColumn) {
                dateExpr = (SelectColumn) colOrType;
            } else if (colOrType instanceof TimeZone) {
                timeZone = (TimeZone) colOrType;
            }
        }

        if (datePart != null) {
            renderDatePartFunction(query, datePart, dateExpr, timeZone);
        }
    }

    protected abstract void renderDatePartFunction(QueryStringBuilder query, DatePartType datePart,
            SelectColumn dateExpr, TimeZone timeZone) throws InvalidQueryException;

    /**
     * The first column becomes the first date and each later column replaces the second, so with
     * three columns the third is compared with the first. Without a date part nothing is written.
     */
    private void renderDateDiffFunction(QueryStringBuilder query, ExtendedFunction fn) throws InvalidQueryException {
        DatePartType datePart = null;
        SelectColumn dateExpr1 = null;
        SelectColumn dateExpr2 = null;
        TimeZone timeZone = null;

        for (Object colOrType : fn) {
            if (colOrType instanceof DatePartType) {
                datePart = (DatePartType) colOrType;
            } else if (colOrType instanceof SelectColumn) {
                if (dateExpr1 == null) {
                    dateExpr1 = (SelectColumn) colOrType;
                } else {
                    dateExpr2 = (SelectColumn) colOrType;
                }
            } else if (colOrType instanceof TimeZone) {
                timeZone = (TimeZone) colOrType;
            }
        }
        if (datePart != null) {
            renderDateDiffFunction(query, datePart, dateExpr1, dateExpr2, timeZone);
        }
    }

    protected abstract void renderDateDiffFunction(QueryStringBuilder query, DatePartType datePart,
            SelectColumn dateExpr1, SelectColumn dateExpr2, TimeZone timeZone) throws InvalidQueryException;

    /**
     * Writes the constant's value string inline; unlike unknown values, no parameter is
     * registered.
     */
    protected void renderConstant(QueryStringBuilder result, Value value) {
        result.append(value.toValueString());
    }

    /**
     * Writes the operator enum's string form directly.
     */
    protected void renderOperator(QueryStringBuilder result, WhereTermOperatorType whereTermOperatorType) {
        result.append(whereTermOperatorType);
    }

    /**
     * Writes the constants separated by commas without surrounding parentheses; callers add them
     * where needed.
     */
    protected void renderConstantList(QueryStringBuilder result, ValueSequence<?> list) {
        boolean first = true;
        for (Value value : list) {
            first = renderComma(result, first);
            renderConstant(result, value);
        }
    }

    /**
     * Doubles each single quote so text can go inside a SQL string literal, e.g. it's becomes
     * it''s; replaceAll treats the pattern as a regular expression, and a lone quote has no
     * special meaning there.
     */
    public String sqlEncode(String s) {
        return s.replaceAll("'", "''");
    }

    /**
     * Returns the Java zone ID, such as UTC, for dialect code that names zones in SQL.
     */
    public String renderTimeZone(TimeZone timeZone) {
        return timeZone.getID();
    }

    /**
     * Writes the operator followed by one space; the soft break before it comes from the caller.
     */
    protected void renderRelationshipOperator(QueryStringBuilder result, WhereClauseOperatorType operator) {
        result.append(operator.toString() + ' ');
    }

    /**
     * As with WHERE, only the keyword is written here, and only for a non-empty list;
     * renderGroupByTerms supplies the terms.
     */
    protected void renderGroupBy(QueryStringBuilder result, SelectColumns columns) {
        if (columns != null && columns.size() > 0) {
            renderSoftBreak(result);
            result.append("GROUP BY ");
        }
    }

    /**
     * A null list writes nothing; the terms are comma-separated and each goes through the
     * overridable renderGroupByTerm.
     */
    protected void renderGroupByTerms(QueryStringBuilder result, SelectColumns columns) throws InvalidQueryException {
        boolean first;
        if (columns != null) {
            first = true;
            for (SelectColumn column : columns) {
                first = renderComma(result, first);
                renderGroupByTerm(result, column);
            }
        }
    }

    /**
     * Hook for dialects that must group by something other than the plain expression; by default
     * the full expression, including any unary minus, is repeated.
     */
    protected void renderGroupByTerm(QueryStringBuilder result, SelectColumn column) throws InvalidQueryException {
        renderExpression(result, column);
    }

    /**
     * Writes the keyword only for a non-empty term list, following the same split as renderWhere
     * and renderGroupBy.
     */
    protected void renderOrderBy(QueryStringBuilder result, OrderByTerms orderByTerms) {
        if (orderByTerms != null && orderByTerms.size() > 0) {
            renderSoftBreak(result);
            result.append("ORDER BY ");
        }
    }

    protected void renderOrderByTerms(QueryStringBuilder result, OrderByTerms orderByTerms)
            throws InvalidQueryException {
        renderOrderByTerms(result, orderByTerms, false);
    }

    /**
     * A term whose field has an alias refers to the alias as a quoted identifier; other fields
     * repeat the full expression.
     */
    protected void renderOrderByTerms(QueryStringBuilder result, OrderByTerms orderByTerms, boolean reverse)
            throws InvalidQueryException {
        renderOrderByTerms(result, (renderer, sc) -> {
            if (sc.getAlias() != null) {
                renderIdentifier(renderer, sc.getAlias());
            } else {
                renderExpression(renderer, sc);
            }
        }, orderByTerms, reverse);
    }
    /**
     * A null term list writes nothing; each term is rendered by the given field renderer and
     * separated by ", ".
     */
    protected void renderOrderByTerms(QueryStringBuilder result, ISelectorLocationRenderer renderer,
            OrderByTerms orderByTerms, boolean reverse) throws InvalidQueryException {
        if (orderByTerms != null) {
            boolean first = true;
            for (OrderByTerm orderByTerm : orderByTerms) {
                first = renderComma(result, first);
                renderOrderByTerm(result, renderer, orderByTerm, reverse);
            }
        }
    }

    protected void renderOrderByTerm(QueryStringBuilder result, ISelectorLocationRenderer renderer, OrderByTerm term,
            boolean reverse) throws InvalidQueryException {
        // The != between two booleans acts as an exclusive or: ASCENDING with reverse false gives
        // ASC, and ASCENDING with reverse true gives DESC. Any other direction, including null,
        // gives DESC unless reversed.
        String direction = term.getDirection() == OrderByTerm.OrderByType.ASCENDING != (reverse) ? "ASC" : "DESC";
        renderer.renderOrderByTermField(result, term.getField());
        result.append(" " + direction);
    }

    /**
     * Every identifier except * is checked by SqlWriter.validateName and then wrapped in this
     * dialect's quote characters, e.g. with [ and ] the name col becomes [col].
     */
    public void renderIdentifier(QueryStringBuilder result, String identifier) {
        // not a good idea to quote these...
        if ("*".equals(identifier)) {
            result.append(identifier);
        } else {
            SqlWriter.validateName(identifier);
            result.append(identifierOpeningQuote + identifier + identifierClosingQuote);
        }
    }

    /**
     * A null qualifier leaves just the quoted identifier, with no leading dot.
     */
    protected void renderQualifiedIdentifier(QueryStringBuilder result, String qualifier, String identifier) {
        if (qualifier != null) {
            renderIdentifier(result, qualifier);
            result.append(".");
        }
        renderIdentifier(result, identifier);
    }

    /**
     * Only the table name is written; the location's alias is not used in the UPDATE header.
     */
    protected void renderUpdate(QueryStringBuilder result, Location into) {
        result.append("UPDATE ");

        renderIdentifier(result, into.getName());

        renderSoftBreak(result);

        result.append("SET ");
    }

    protected void renderUpdateTerms(QueryStringBuilder result, UpdateTerms updateTerms) throws InvalidQueryException {
        boolean first = true;
        for (UpdateTerm updateTerm : updateTerms) {
            first = renderComma(result, first);
            renderUpdateTerm(result, updateTerm);
        }
    }

    protected void renderUpdateTerm(QueryStringBuilder result, UpdateTerm updateTerm) throws InvalidQueryException {
        renderExpression(result, updateTerm.getLocation());
        result.append(" = ");
        renderExpression(result, updateTerm.getValue());
    }

    /**
     * Writes UPDATE, the SET assignments, and a WHERE only when the clause has items; without a
     * condition the statement applies to every row of the table.
     */
    private QueryStringBuilder renderUpdateStatement(UpdateQuery query) throws InvalidQueryException {
        QueryStringBuilder result = new QueryStringBuilder();
        renderUpdate(result, query.getLocation());

        renderUpdateTerms(result, query.getUpdateTerms());

        renderWhere(result, query.getWhereClause());

        renderWhereClause(result, query.getWhereClause());

        return result;
    }

    /**
     * Writes the quoted table name with a trailing space; the column list or DEFAULT VALUES
     * follows.
     */
    protected void renderInsert(QueryStringBuilder result, Location into) {
        result.append("INSERT INTO ");

        renderIdentifier(result, into.getName());

        result.append(" ");
    }

    /**
     * Column names are rendered as plain location expressions, so a qualified location keeps its
     * qualifier.
     */
    protected void renderInsertColumns(QueryStringBuilder result, UpdateTerms updateTerms) {
        boolean first = true;
        for (UpdateTerm updateTerm : updateTerms) {
            first = renderComma(result, first);
            renderInsertColumn(result, updateTerm);
        }
    }

    protected void renderInsertColumn(QueryStringBuilder result, UpdateTerm updateTerm) {
        renderExpression(result, updateTerm.getLocation());
    }

    /**
     * Values are taken from the same term list as the columns, so the nth value always lines up
     * with the nth column.
     */
    protected void renderInsertValues(QueryStringBuilder result, UpdateTerms updateTerms) throws InvalidQueryException {
        boolean first = true;
        for (UpdateTerm updateTerm : updateTerms) {
            first = renderComma(result, first);
            renderInsertValue(result, updateTerm);
        }
    }

    protected void renderInsertValue(QueryStringBuilder result, UpdateTerm updateTerm) throws InvalidQueryException {
        renderExpression(result, updateTerm.getValue());
    }

    /**
     * Without terms the statement becomes INSERT INTO "t" DEFAULT VALUES. With terms the column
     * list is written first, followed either by an INSERT ... SELECT or by a VALUES list.
     */
    private QueryStringBuilder renderInsertStatement(InsertQuery query) throws InvalidQueryException {
        QueryStringBuilder result = new QueryStringBuilder();
        renderInsert(result, query.getLocation());

        if (query.getInsertTerms() != null && query.getInsertTerms().size() > 0) {
            result.append('(');
            renderInsertColumns(result, query.getInsertTerms());
            result.append(')');
            renderSoftBreak(result);

            // When a select query is attached it replaces the VALUES list, and its columns must
            // line up by position with the term columns, because the term values are not rendered
            // at all.
            if (query.getInsertSelectQuery() != null) {
                renderSelectQuery(result, query.getInsertSelectQuery());
            } else {
                result.append("VALUES (");
                renderInsertValues(result, query.getInsertTerms());
                result.append(')');
            }
        } else {
            result.append("DEFAULT VALUES");
        }
        return result;
    }

    /**
     * Writes the quoted table name with a trailing space so the optional WHERE can follow.
     */
    protected void renderDelete(QueryStringBuilder result, Location from) {
        result.append("DELETE FROM ");

        renderIdentifier(result, from.getName());

        result.append(" ");
    }

    /**
     * As with updates, WHERE appears only for a non-empty clause, and without one every row of the
     * table is deleted.
     */
    private QueryStringBuilder renderDeleteStatement(DeleteQuery query) throws InvalidQueryException {
        QueryStringBuilder result = new QueryStringBuilder();
        renderDelete(result, query.getLocation());

        renderWhere(result, query.getWhereClause());

        renderWhereClause(result, query.getWhereClause());
        return result;
    }

    /**
     * Produces one rendered string per command, in the same order as the input list.
     */
    @Override
    public List<String> getAllRenderedQueries(List<SQLCommand> queries) {
        List<String> result = new ArrayList<>();
        for (SQLCommand queryAndParameters : queries) {
            result.add(getRenderedQuery(queryAndParameters));
        }
        return result;
    }

    /*
     * Renders the command with its parameters substituted for the '?' placeholders.
     */
    protected String getRenderedQuery(SQLCommand queryAndParameters) {
        // Each '?' in the text is replaced, in order, by the next parameter rendered through
        // getRenderedValue. For SELECT ? and the parameters "a" and 5, the result is SELECT 'a'
        // and 5 followed by a semicolon; parameters beyond the last placeholder are ignored.
        String physicalQuery;
        scala.collection.Iterable<Object> scalaParameters = queryAndParameters.getParameters();
        String query = queryAndParameters.getValue();
        if (scalaParameters.isEmpty()) {
            physicalQuery = query;
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            // When there are no parameters this step is skipped and the text is used unchanged.
            Matcher matcher = Pattern.compile("\\?").matcher(query);
            Iterator<Object> javaParameters = JavaConverters.asJavaIterableConverter(scalaParameters).asJava()
                    .iterator();

            while (matcher.find()) {
                String parameter;
                if (javaParameters.hasNext()) {
                    parameter = getRenderedValue(javaParameters.next());
                    // escape characters that have a special meaning in a replacement string
                    parameter = parameter.replace("\\", "\\\\").replace("$", "\\$");
                } else {
                    // Placeholders left over after all parameters are used keep their question
                    // mark.
                    parameter = "?";
                }
                matcher.appendReplacement(stringBuffer, parameter);
            }
            // appendTail copies the text after the last placeholder; without it the end of the
            // statement would be lost.
            matcher.appendTail(stringBuffer);
            physicalQuery =  stringBuffer.toString();
        }
        // A statement whose trimmed text lacks a final semicolon is trimmed and given one; a
        // statement that already ends with one is returned untrimmed.
        if (null != physicalQuery && !physicalQuery.trim().endsWith(";")) {
            physicalQuery = physicalQuery.trim() + ";";
        }

        return physicalQuery;
    }

    /**
     * Strings become single-quoted literals with doubled inner quotes, e.g. it's becomes 'it''s';
     * dates and booleans reuse the inline expression renderers; anything else uses its string
     * form, and null becomes the value string of the NULL constant.
     */
    @Override
    public String getRenderedValue(Object value) {
        if (value instanceof String) {
            return String.format("'%s'", ((String) value).replace("'", "''"));
        } else if (value instanceof Date) {
            QueryStringBuilder sb = new QueryStringBuilder();
            renderExpression(sb, new ValueDate((Date) value));
            return sb.toString();
        } else if (value instanceof Boolean) {
            QueryStringBuilder sb = new QueryStringBuilder();
            renderExpression(sb, ValueBoolean.getInstance(((Boolean) value)));
            return sb.toString();
        } else {
            // Objects.toString returns the given fallback only for a null value, so numbers such
            // as 42 come out as 42.
            return Objects.toString(value, ValueNull.getInstance().toValueString());
        }
    }

    /**
     * Changes the operator that joins string-typed items in column groups; it is final, so
     * subclasses cannot intercept it.
     */
    public final void setStringOperatorType(String stringOperatorType) {
        this.stringOperatorType = stringOperatorType;
    }

    /**
     * Gives callers the same Mapper the renderer uses for CAST type definitions.
     */
    public final Mapper getMapper() {
        return mapper;
    }
}
