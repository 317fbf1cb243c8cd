/*
 * Renders the query model into Oracle SQL by overriding the dialect hooks of the generic
 * OQLRenderer. A query without offset or limit is rendered directly, with FROM DUAL when it has no
 * FROM clause. A paged query is wrapped in three steps that must run in order: renderPrePart opens
 * "SELECT * FROM (SELECT <names>, ROW_NUMBER() OVER (ORDER BY ...) AS "_ROWNUMBER" FROM (", the
 * inner query follows, and renderPostPart closes both parentheses and filters on "_ROWNUMBER".
 * Paged unions get the same wrapper, with the prefix inserted in front of the text already in the
 * builder. Other overrides rewrite large IN lists, case-insensitive LIKE, bitwise and modulo
 * operators, date parts shifted into the session time zone, and long string columns, which are
 * wrapped in dbms_lob.substr.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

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
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.names.NameUtil;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.commons.collections4.ListUtils;

public class OracleRenderer extends OQLRenderer {

	/**
	 * Largest number of values placed in a single IN list. Longer lists are split into
	 * OR-connected chunks of this size, matching Oracle's limit of 1000 expressions per list.
	 */
	protected static int MAX_EXPRESSIONS = 1000;
	/**
	 * String columns longer than this, or with length 0, count as NCLOB in hasNClob and are read
	 * through dbms_lob.substr.
	 */
	private static final int MAX_NVARCHAR2_LENGTH = 2000;

	public OracleRenderer(Mapper mapper) {
        // Both the opening and the closing identifier quote are the double quote, so quoted names
        // keep their exact case.
        super('"', '"', mapper);
    }

	@Override
	protected boolean getUpperCaseIdentifiers() {
		return false;
	}
	
	/**
	 * implementation - 
	 *  renderSelect (DISTINCT?)
	 *  renderSelectColumns
	 *  renderFromClause 
	 *  renderWhere # (null) 
	 *  renderWhereClause 
	 *  renderHaving (null)
	 *  renderWhereClause
	 *  renderOrderBy # (null)
	 */
	@Override
	public void renderNonUnionQuery(IContext context, QueryStringBuilder sb, SelectQuery selectQuery) throws InvalidQueryException {
		// A value of zero or below means "not set", so only a positive offset or limit sends the
		// query through the ROW_NUMBER wrapper.
		if (selectQuery.getOffset() <= 0 && selectQuery.getLimit() <= 0) {
			OrderByTerms orderBy = selectQuery.getOrderByTerms();
			boolean hasOrderBy = (orderBy != null && orderBy.size() > 0);
			render(sb, selectQuery, hasOrderBy, context);
		} else {
			renderWithLimit(sb, selectQuery, context);
		}
	}

	/**
	 * Renders an unpaged SELECT in clause order. With DISTINCT, the select columns go through
	 * renderOracleSelectColumns so NCLOB columns are wrapped in dbms_lob.substr, because LOB
	 * values cannot be compared for DISTINCT.
	 */
	private void render(QueryStringBuilder sb, SelectQuery selectQuery, boolean hasOrderBy, IContext context) throws InvalidQueryException {
		renderSelect(sb, selectQuery.isDistinct());
		
		if (selectQuery.isDistinct()) {
			renderOracleSelectColumns(sb, selectQuery.getSelectColumns(), context);
		} else {
			renderSelectColumns(context, sb, selectQuery.getSelectColumns());
		}
		
        // Oracle requires every ORDER BY item of a SELECT DISTINCT to appear in the select list.
        // Order-by fields missing from the columns are therefore appended, for example SELECT
        // DISTINCT A with ORDER BY B becomes SELECT DISTINCT A, B ... ORDER BY B.
        if (selectQuery.isDistinct()) { 
	        OrderByTerms orderBy = selectQuery.getOrderByTerms();
	        if (orderBy != null && orderBy.size() > 0) {
	        	// first adjust select for order by for DISTINCT 
	        	SelectColumns sc = null;
	        	SelectColumns scSelectQuery = selectQuery.getSelectColumns();
	        	Iterator<OrderByTerm> orderByTermIterator = selectQuery.getOrderByTerms().iterator();
	        	while (orderByTermIterator.hasNext()) {
	            	OrderByTerm next = orderByTermIterator.next();
	            	SelectColumn field = next.getField();
	            	if (!scSelectQuery.contains(field)) {
	            		if (sc == null)
	            			sc = new SelectColumns();
	            		sc.addColumns(field);
	            	}
	        	}
	        	if (sc != null) {
	        		renderComa(sb);
	        		renderSelectColumns(context, sb, sc);	
	        	}
	        }
        }

        // Oracle needs a FROM clause even for expression-only selects, so the one-row DUAL table
        // is used when the query has none.
        if (selectQuery.getFrom() == null) {
			FromClause fromDual = new FromClause(new FromLocation("DUAL"));
			renderFromClause(context, sb, fromDual);
		} else
        	renderFromClause(context, sb, selectQuery.getFrom());
		renderJoinClause(context, sb, selectQuery.getJoin());
        renderWhere(sb, selectQuery.getWhere());
        renderWhereClause(context, sb, selectQuery.getWhere());
        renderGroupBy(sb, selectQuery.getGroupColumns());
        renderGroupByTerms(context, sb, selectQuery.getGroupColumns());
        // HAVING reuses the where-clause renderer because its conditions have the same structure.
        renderHaving(sb, selectQuery.getHaving());
        renderWhereClause(context, sb, selectQuery.getHaving());
        if (hasOrderBy) {
	        renderOrderBy(sb, selectQuery.getOrderByTerms());
	        renderOrderByTerms(context, sb, selectQuery.getOrderByTerms());
        }
	}
	
	/**
	 * The inner query is rendered with hasOrderBy false, because the ordering is already expressed
	 * inside ROW_NUMBER() OVER in the prefix. The prefix opens two parentheses that renderPostPart
	 * closes, so the three calls must stay together and in this order.
	 */
	private void renderWithLimit(QueryStringBuilder sb, SelectQuery selectQuery, IContext context) throws InvalidQueryException {
		renderPrePart(sb, selectQuery, context);
		render(sb, selectQuery, false, true, context);
		renderPostPart(sb, selectQuery);
	}

	/**
	 * Paged variant of render. When bPaged is set, the columns go through
	 * renderSelectColumnsOrderBy, which gives two-part locations the same generated alias that
	 * renderSelectColumnAlias and the ROW_NUMBER order renderer use. That way the outer layers can
	 * refer to these columns by name.
	 */
	private void render(QueryStringBuilder sb, SelectQuery selectQuery, boolean hasOrderBy, boolean bPaged, IContext context) throws InvalidQueryException {
		renderSelect(sb, selectQuery.isDistinct());

		if (bPaged) {
			renderSelectColumnsOrderBy(sb, selectQuery.getSelectColumns(), selectQuery.isDistinct(), context);
		} else if (selectQuery.isDistinct()) {
			renderOracleSelectColumns(sb, selectQuery.getSelectColumns(), context);
		} else {
			renderSelectColumns(context, sb, selectQuery.getSelectColumns());
		}
		
        // When paged, missing order-by fields are appended even without DISTINCT, because the
        // ROW_NUMBER ordering in the outer layer can only name columns that this inner select
        // exposes.
        if ((bPaged || selectQuery.isDistinct())) { 
	        OrderByTerms orderBy = selectQuery.getOrderByTerms();
	        if (orderBy != null && orderBy.size() > 0) {
	        	// first adjust select for order by for DISTINCT 
	        	SelectColumns sc = null;
	        	SelectColumns scSelectQuery = selectQuery.getSelectColumns();
	        	Iterator<OrderByTerm> orderByTermIterator = selectQuery.getOrderByTerms().iterator();
	        	while (orderByTermIterator.hasNext()) {
	            	OrderByTerm next = orderByTermIterator.next();
	            	SelectColumn field = next.getField();
	            	if (!scSelectQuery.contains(field)) {
	            		if (sc == null)
	            			sc = new SelectColumns();
	            		// An unaliased subquery used for ordering is copied and given the alias
	            		// "O" plus the original field's hash code. The ROW_NUMBER order renderer
	            		// emits exactly this name for a SubQuery field, so both must use the same
	            		// formula.
	            		if (field instanceof SubQuery && field.getAlias() == null) {
	            			SubQuery subQuery = new SubQuery(((SubQuery) field).getQuery());
	            			subQuery.setOperatorType(field.getOperatorType());
	            			subQuery.setAlias("O"+field.hashCode());
	            			field = subQuery;
	            		}
	            		sc.addColumns(field);
	            	}
	        	}
	        	if (sc != null) {
	        		renderComa(sb);
	        		if (bPaged) {
	        			renderSelectColumnsOrderBy(sb, sc, selectQuery.isDistinct(), context);
	        		} else {
	        			renderSelectColumns(context, sb, sc);
	        		}
	        	}
	        }
        }
		
		if (selectQuery.getFrom() == null) {
			FromClause fromDual = new FromClause(new FromLocation("DUAL"));
			renderFromClause(context, sb, fromDual);
		} else
			renderFromClause(context, sb, selectQuery.getFrom());
		renderJoinClause(context, sb, selectQuery.getJoin());
        renderWhere(sb, selectQuery.getWhere());
        renderWhereClause(context, sb, selectQuery.getWhere());
        renderGroupBy(sb, selectQuery.getGroupColumns());
        renderGroupByTerms(context, sb, selectQuery.getGroupColumns());
        renderHaving(sb, selectQuery.getHaving());
        renderWhereClause(context, sb, selectQuery.getHaving());
        if (hasOrderBy) {
	        renderOrderBy(sb, selectQuery.getOrderByTerms());
	        renderOrderByTerms(context, sb, selectQuery.getOrderByTerms());
        }
	}

	/**
	 * Emits the opening of the paged wrapper. The middle select lists the inner column names and
	 * adds the row number. For a union, the names come from the first branch through
	 * getSelectColumns.
	 */
	private void renderPrePart(QueryStringBuilder sb, SelectQuery selectQuery, IContext context) throws InvalidQueryException {
		sb.append("SELECT * FROM (");
		renderSelect(sb, false);
		SelectColumns subQuerySelectColumns = getSelectColumns(selectQuery);
		renderSelectColumnsAliases(sb, subQuerySelectColumns);
		sb.append(", ROW_NUMBER() OVER (");
		OrderByTerms orderBy = selectQuery.getOrderByTerms();
		// Without an explicit ordering, rows are numbered by the first select column, by its alias
		// or else its location name. Any other first column, such as an unaliased expression, is
		// rejected with an exception.
		if (orderBy == null || orderBy.size() == 0) {
			orderBy = new OrderByTerms();
			SelectColumn orderByField = subQuerySelectColumns.get(0);
			SelectorLocation orderByLocation;
			if (orderByField.getAlias()!=null) {
				orderByLocation = new SelectorLocation(orderByField.getAlias());
			} else if (orderByField instanceof SelectorLocation) {
				SelectorLocation orderByLocationTemp = (SelectorLocation)orderByField;
				orderByLocation = new SelectorLocation(orderByLocationTemp.getName());
			} else {
				throw new ConnectionBusRuntimeException("Limiting results in Oracle isn't supported for this type union queries.");
			}
			
			// The meta primitive is copied so that hasNClob can still detect an NCLOB column on
			// the rebuilt location.
			if (orderByField instanceof SelectorLocation)
				orderByLocation.setMetaPrimitive(((SelectorLocation)orderByField).getMetaPrimitive());
			
			OrderByTerm orderByTerm = new OrderByTerm(orderByLocation);
			orderBy.addTerm(orderByTerm);
		}
		renderOrderBy(sb, orderBy);
		// The custom field renderer refers to columns by the names the middle select exposes
		// rather than by their original expressions.
		renderOrderByTerms(context, sb, getOrderBySelectColumnRenderer(), orderBy, false);
		sb.append(") AS \"_ROWNUMBER\" ");
		sb.append("FROM (");
	}
	
	/**
	 * Builds a field renderer for the ROW_NUMBER ordering. A field is rendered as its alias, as
	 * its one-part name, or for a two-part location as the shortened second part plus '_' plus the
	 * hash of getName(). Locations of any other size emit no name.
	 */
	private ISelectorLocationRenderer getOrderBySelectColumnRenderer() {
    	return new ISelectorLocationRenderer() {
			@Override
			public void renderOrderByTermField (IContext context, QueryStringBuilder sb, SelectColumn field) throws InvalidQueryException {
				boolean nclob = false;
				if (field instanceof SelectorLocation) {
					SelectorLocation locationOderBy = (SelectorLocation)field;
					if ( hasNClob(locationOderBy) )
						nclob = true;
				}
								
				if (nclob)
					sb.append("dbms_lob.substr(");
				
				if (field.getAlias()!=null)
					renderIdentifier(sb, field.getAlias());
				else if (field instanceof SelectorLocation) {
					SelectorLocation locationOderBy = (SelectorLocation)field;
					switch (locationOderBy.size()) {
						case 1:
						{
							renderIdentifier(sb, locationOderBy.get(0));
							break;
						}
						case 2:
						{
							QueryStringBuilder sb2 = new QueryStringBuilder();
							// The 12 characters reserved cover the '_' plus the longest int hash
							// text, such as "-2147483648" (11 characters). With a maximum name
							// length of 30, the name part is shortened to 18 characters.
							sb2.append(NameUtil.shortenName(locationOderBy.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
							sb2.append('_').append(locationOderBy.getName().hashCode());
							renderIdentifier(sb, sb2.toString());
							break;
						}
					}
				} else if (field instanceof ValueInt){
					// Integer values are rendered as literals, which Oracle reads as positional
					// column references in ORDER BY.
					renderExpression(sb, (Value) field);
				} else if (field instanceof SubQuery){
					renderIdentifier(sb, "O"+field.hashCode());				
				} else {
					throw new InvalidQueryException("Unknown type of order by expression: '" + field + "'");
				}
				if (nclob)
					sb.append(')'); // dbms_lob.substr
			}	
		};	
	}	


	/**
	 * Closes the two parentheses opened by renderPrePart and filters on the 1-based row number.
	 * With offset 10 and limit 5, the filter is "_ROWNUMBER" >= 11 AND "_ROWNUMBER" < 16, giving
	 * rows 11 to 15. Callers only reach this method when offset or limit is positive, so WHERE is
	 * always followed by a condition.
	 */
	private void renderPostPart(QueryStringBuilder sb, SelectQuery selectQuery) {
		sb.append(") ) WHERE");
		long offset = selectQuery.getOffset();
		long limit = selectQuery.getLimit();
		if (selectQuery.getOffset() > 0) {
			sb.append(" \"_ROWNUMBER\" >= ");
			sb.append(selectQuery.getOffset()+1);
			if (limit > 0) {
				sb.append(" AND");
			}
		}
		if (limit > 0) {
			sb.append(" \"_ROWNUMBER\" < ");		
			// A non-positive offset counts as 0, so limit 5 alone yields "_ROWNUMBER" < 6.
			sb.append((offset < 0 ? 0 : offset)+1+limit);
		}
	}

	/**
	 * Writes the columns comma-separated. A comma is placed before each column that does not equal
	 * the first one.
	 */
	protected void renderSelectColumnsOrderBy( QueryStringBuilder sb, SelectColumns columns, boolean useOracleExpression, IContext context) throws InvalidQueryException {
		if (columns != null) {
			for (int i=0; i<columns.size(); i++) {
				SelectColumn column = columns.get(i);
				if (!column.equals(columns.get(0))) {
					renderComa(sb);
				}
				renderSelectColumnOrderBy(sb, column, useOracleExpression, context);
			}
		}
	}
	
	/**
	 * The DISTINCT flag decides whether NCLOB locations are wrapped in dbms_lob.substr. A one-part
	 * location needs no alias because it is already exposed under its own name.
	 */
	protected void renderSelectColumnOrderBy(QueryStringBuilder sb, SelectColumn column, boolean useOracleExpression, IContext context) throws InvalidQueryException {
		if (useOracleExpression && column instanceof SelectorLocation)
			renderOracleExpression(sb, (SelectorLocation)column);
		else
			renderExpression(context, sb, column);
		if (column.getAlias() != null) {
			sb.append(' ');
			renderIdentifier(sb, column.getAlias());
		} else if (column instanceof SelectorLocation) {
			SelectorLocation locationColumn = (SelectorLocation)column;
			switch (locationColumn.size()) {
				case 1:
				{
					// do nothing
					break;
				}
				case 2:
				{
					
					sb.append(" ");
					QueryStringBuilder sb2 = new QueryStringBuilder();
					// Same alias formula as in getOrderBySelectColumnRenderer and
					// renderSelectColumnAlias. All three must stay identical, or the outer layers
					// will name columns that do not exist.
					sb2.append(NameUtil.shortenName(locationColumn.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
					sb2.append('_').append(locationColumn.getName().hashCode());
					renderIdentifier(sb, sb2.toString());
					break;
				}
			}	
		}	
	}
	
	/**
	 * Lists only the names (aliases) of the inner columns, for use in the middle select of the
	 * paged wrapper.
	 */
	protected void renderSelectColumnsAliases( QueryStringBuilder sb, SelectColumns columns) {
		if( columns != null) {
			for( int i=0; i < columns.size(); i++) {
				SelectColumn column = columns.get(i);
				if( !column.equals( columns.get(0))) {
					renderComa( sb);
				}
				renderSelectColumnAlias(sb, column);
			}
		}
	}

	/**
	 * A column that has no alias and is not a location, such as an aggregate, has no name the
	 * outer select could refer to. Such a column makes this method throw.
	 */
	protected void renderSelectColumnAlias(QueryStringBuilder sb, SelectColumn column) {
		if (column.getAlias()!=null)
			renderIdentifier(sb, column.getAlias());
		else if (column instanceof SelectorLocation) {
			SelectorLocation orderByLocation = (SelectorLocation)column;
			switch (orderByLocation.size()) {
				case 1:
					renderIdentifier(sb, orderByLocation.get(0));
					break;
				case 2:
					QueryStringBuilder sb2 = new QueryStringBuilder();
					sb2.append(NameUtil.shortenName(orderByLocation.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
					sb2.append('_').append(orderByLocation.getName().hashCode());
					renderIdentifier(sb, sb2.toString());
					break;
			}	
		} else {
			throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an aggregate or another function. Specify an alias for this select column.");
		}
	}

	/**
	 * A union query has no select columns of its own, so the first branch's columns are used,
	 * since the branches of a union expose the same result columns. The result can still be null
	 * if there are no branches.
	 */
	private SelectColumns getSelectColumns(SelectQuery selectQuery) {
		SelectColumns columns = selectQuery.getSelectColumns(); 
		if (columns == null) {
			if (selectQuery.isUnion()) {
				List<SelectQuery> selectQueries = selectQuery.getSelectQueries();
				if (selectQueries != null && selectQueries.size() > 0) {
					columns = selectQueries.get(0).getSelectColumns();
				}
			}
		}
		return columns;
	}
	
	// override default renderer
	@Override
	protected void renderWhereTerm(IContext context, QueryStringBuilder sb, WhereTerm whereTerm) throws InvalidQueryException {
		// Only IN terms whose right side is a value list longer than MAX_EXPRESSIONS are split. A
		// list of exactly MAX_EXPRESSIONS values is rendered unchanged.
		if (hasMoreThan1000Expressions(whereTerm))
			renderWhereTermPer1000Expressions(context, sb, whereTerm);
		else
			super.renderWhereTerm(context, sb, whereTerm);
	}

	private boolean hasMoreThan1000Expressions(WhereTerm whereTerm) {
		return whereTerm.getWhereTermOperatorType() == WhereTerm.WhereTermOperatorType.IN && whereTerm.getRightElementField() instanceof ValueSequence && ((ValueSequence<?>)whereTerm.getRightElementField()).size() > MAX_EXPRESSIONS;
	}

	private void renderWhereTermPer1000Expressions(IContext context, QueryStringBuilder sb, WhereTerm whereTerm) {
		ValueSequence<?> valueSequence = ((ValueSequence<?>)whereTerm.getRightElementField());
		WhereClause newClauseConnectedByOR = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		// With 2500 values, partition yields chunks of 1000, 1000 and 500. Each chunk becomes a
		// clone of the term, so it keeps the left side and operator, and the clones are joined as
		// (x IN (...) OR x IN (...) OR x IN (...)).
		List<? extends List<?>> parts = ListUtils.partition(valueSequence.getValues(), MAX_EXPRESSIONS);
		for (List<?> part: parts) {
			WhereTerm newWhereTerm = whereTerm.clone();
			newWhereTerm.setRightElementField(new ValueSequence<>(part));
			newClauseConnectedByOR.addItem(newWhereTerm);
		}
		// The parentheses keep the OR group from binding with surrounding AND conditions.
		sb.append('(');
		renderWhereClause(context, sb, newClauseConnectedByOR);
		sb.append(')');
	}
	
	@Override
    protected boolean renderWhereTermLeftExpression(IContext context, QueryStringBuilder sb, WhereTerm whereTerm) throws InvalidQueryException {
		// LIKE search upper;  UserId LIKE '%U%'
		if (WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType()) && whereTerm.getLeftElementField() instanceof SelectorLocation) {
			IMetaPrimitive metaPrimitiveLeft = ((SelectorLocation)whereTerm.getLeftElementField()).getMetaPrimitive();
			if (null != metaPrimitiveLeft && (IMetaPrimitive.PrimitiveType.String == metaPrimitiveLeft.getType() || IMetaPrimitive.PrimitiveType.Enum == metaPrimitiveLeft.getType())) {
				sb.append("UPPER(");
				boolean result = super.renderWhereTermLeftExpression(context, sb, whereTerm);
				sb.append(')');
				return result;
			}
		}
		return super.renderWhereTermLeftExpression(context, sb, whereTerm);
	}
    
	@Override
	protected void renderWhereTermRightExpression(IContext context, QueryStringBuilder sb, WhereTerm whereTerm)
			throws InvalidQueryException {
		boolean done = false;
		// The LIKE pattern is upper-cased by changing the value object in the query model itself.
		// Locale.ENGLISH keeps the mapping independent of the JVM default locale. This branch does
		// not check the type of the left side.
		if (WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType())) {    
			if (whereTerm.getRightElementField() instanceof ValueUnknown) {
				ValueUnknown valueUnknown = (ValueUnknown) whereTerm.getRightElementField();
				Object valueObject = valueUnknown.getParameterValue();
				// A parameter value that is not a String is left as is and passes to the base
				// renderer.
				if (valueObject instanceof String) {
					String stringValue = (String) valueObject;
					valueUnknown.setParameterValue(stringValue.toUpperCase(Locale.ENGLISH));
					renderExpression(sb, valueUnknown);
					done = true;
				}
			} else if (whereTerm.getRightElementField() instanceof ValueString) {
				ValueString value = (ValueString) whereTerm.getRightElementField();
				if (value.getValue() != null) {
					value.setValue(value.getValue().toUpperCase(Locale.ENGLISH));
				}
				renderExpression(sb, value);
				done = true;
			}
    	}
		if (!done)
			super.renderWhereTermRightExpression(context, sb, whereTerm);
	}

	@Override
	public void renderUnionMainPart(IContext context, QueryStringBuilder sb, SelectQuery selectQuery) throws InvalidQueryException {
		OrderByTerms orderBy = selectQuery.getOrderByTerms();
		if (orderBy != null && orderBy.size() > 0) {
			if (selectQuery.getOffset() <= 0 && selectQuery.getLimit() <= 0) {
				renderOrderBy(sb, selectQuery.getOrderByTerms());
				OrderByTerms orderByTerms = orderBy;
				if (selectQuery.getSelectQueries() != null) {
					SelectQuery subQuery = selectQuery.getSelectQueries().get(0);
					// If the first branch is itself paged with an ordering, outer terms are
					// matched against the branch's terms. An equal location is kept. A multi-part
					// branch location whose last element equals the outer name is replaced by a
					// position instead.
					if (subQuery.getOrderByTerms() != null && (subQuery.getLimit() > 0 || subQuery.getOffset() > 0)) {
						orderByTerms = new OrderByTerms();
						Iterator<OrderByTerm> orderByIterator = orderBy.iterator();
						while (orderByIterator.hasNext()) {
							OrderByTerm orderByTerm = orderByIterator.next();
							boolean orderByFieldAdded = false;
							if (orderByTerm.getField() instanceof SelectorLocation) {
								SelectorLocation orderByLocation = (SelectorLocation)orderByTerm.getField();
								Iterator<OrderByTerm> subOrderByIterator = subQuery.getOrderByTerms().iterator();
								while (subOrderByIterator.hasNext()) {
									OrderByTerm subOrderByTerm = subOrderByIterator.next();
									if (subOrderByTerm.getField() instanceof SelectorLocation) {
										SelectorLocation subOrderByLocation = (SelectorLocation)subOrderByTerm.getField();
										if (orderByLocation.equals(subOrderByLocation)) {
											orderByTerms.addTerm(orderByTerm);
											orderByFieldAdded = true;
											break;
										} else if (subOrderByLocation.size() > 1 && subOrderByLocation.getLastElement().equals(orderByLocation.getName())) {
											OrderByTerm newOrderByTerm = orderByTerm.clone();
											// A paged branch exposes its n select columns followed
											// by "_ROWNUMBER", so position n+1 is the branch's row
											// number. For example, with 3 columns this gives ORDER
											// BY 4.
											newOrderByTerm.setField(new ValueInt(subQuery.getSelectColumns().size() + 1));
											orderByTerms.addTerm(newOrderByTerm);
											orderByFieldAdded = true;
											break;
										}
									}
								}
							}
							if (!orderByFieldAdded)
								orderByTerms.addTerm(orderByTerm);
						}
					}
				}
				renderOrderByTerms(context, sb, orderByTerms);
			} else {
				QueryStringBuilder sbPrePart = new QueryStringBuilder();
				renderPrePart(sbPrePart, selectQuery, context);
				sb.insert(0, sbPrePart);
				renderPostPart(sb, selectQuery);
			}
		} else if (selectQuery.getOffset() > 0 || selectQuery.getLimit() > 0) {
			QueryStringBuilder sbPrePart = new QueryStringBuilder();
			renderPrePart(sbPrePart, selectQuery, context);
			sb.insert(0, sbPrePart);
			renderPostPart(sb, selectQuery);
		}
	}
	
	@Override
	public void renderUnionQueryPart(IContext context, QueryStringBuilder sb, SelectQuery selectQuery) throws InvalidQueryException {
		// Each branch is rendered like a standalone query, so a branch with its own offset or
		// limit gets its own ROW_NUMBER wrapper.
		renderNonUnionQuery(context, sb, selectQuery);
	}
	
	@Override
	protected void renderExtendedFunction(IContext context, QueryStringBuilder sb,
			ExtendedFunction extendedFunction) throws InvalidQueryException {
		// The sequence name is taken from the first argument, which must be a ValueString, and is
		// quoted to keep its case before .NEXTVAL.
		if ("nextvalue".equals(extendedFunction.getFunctionName())) {
			sb.append("\"");
			sb.append(((ValueString)extendedFunction.getSelectColumnsIterator().next()).getValue());
			sb.append("\".NEXTVAL");
		} else
			super.renderExtendedFunction(context, sb, extendedFunction);
	}
	
	@Override
	protected void renderLeftFunction(IContext context, QueryStringBuilder sb, ExtendedFunction extendedFunction) throws InvalidQueryException {
		// LEFT(s, n) becomes SUBSTR(s, 0, n). Oracle treats start position 0 as 1, so
		// LEFT('abcdef', 3) gives 'abc'.
		sb.append("SUBSTR(");
		ListIterator<SelectColumn> selectColumnsIterator = extendedFunction.getSelectColumnsIterator();
		// string, length
		SelectColumn param1 = selectColumnsIterator.next();
		SelectColumn param2 = selectColumnsIterator.next();
		renderExpression(context, sb, param1);
		sb.append(", 0");
		sb.append(", ");
		renderExpression(context, sb, param2);
        sb.append(')');
	}
	
	@Override
	protected void renderExpression(IContext context, QueryStringBuilder sb, SelectColumnGroup scg) throws InvalidQueryException {
		// The operator stored on the second column of the group determines how the whole group is
		// rendered.
		if (scg.getColumns().size() > 1 && scg.getColumns().get(1).getOperatorType() != null) {
			SelectColumn.OperatorType operatorType = scg.getColumns().get(1).getOperatorType();
			if (SelectColumn.OperatorType.BITAND.equals(operatorType) || SelectColumn.OperatorType.BITOR.equals(operatorType)) {
				if (scg.getColumns().size() > 2) {
					throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
				} else {
					// Oracle offers BITAND but no bitwise OR operator, hence the identity. For
					// example, 6 | 3 becomes 6 + 3 - BITAND(6, 3) = 9 - 2 = 7.
					if (SelectColumn.OperatorType.BITOR.equals(operatorType)) {
						// a | b is rendered as a + b - BITAND(a, b)
						renderExpressionWithoutOperator(context, sb, scg.getColumns().get(0));
						sb.append(" + ");
						renderExpressionWithoutOperator(context, sb, scg.getColumns().get(1));
						sb.append(" - ");
					}
					sb.append("BITAND(");
					renderExpressionWithoutOperator(context, sb, scg.getColumns().get(0));
					sb.append(", ");
					renderExpressionWithoutOperator(context, sb, scg.getColumns().get(1));
			        sb.append(')');
				}
			} else if (SelectColumn.OperatorType.MODULO.equals(operatorType)) {
				// The modulo operator is rendered as Oracle's MOD(a, b) function, using the first
				// two columns of the group.
				sb.append("MOD");
				sb.append('(');
				renderExpressionWithoutOperator(context, sb, scg.getColumns().get(0));
				sb.append(", ");
				renderExpressionWithoutOperator(context, sb, scg.getColumns().get(1));
		        sb.append(')');
			} else {
				super.renderExpression(context, sb, scg);
			}
		} else {
			super.renderExpression(context, sb, scg);
		}
	}

	@Override
	protected void renderDatePartFunction(IContext context, QueryStringBuilder sb, DatePartType datePartType, SelectColumn sc) throws InvalidQueryException {	
		// Each part is read from the value after it is shifted into the session time zone. EXTRACT
		// is used for parts Oracle can extract directly. The other parts are formatted with
		// TO_CHAR and cast to a number.
		switch (datePartType) {
		case YEAR:
			appendDateExtractPart(sb, "YEAR", sc, context);
			break;
		case QUARTER:
			// The 'Q' format yields the quarter of the year, 1 to 4.
			appendDateToChar(sb, "Q", sc, context);
			break;
		case MONTH:
			appendDateExtractPart(sb, "MONTH", sc, context);
			break;
		case DAYOFYEAR:
			// TO_CHAR(3/21/2014, 'DDD') ==> 080
			// but we need 80, so cast it
			appendDateToChar(sb, "DDD", sc, context);
			break;
		case DAY:
			appendDateExtractPart(sb, "DAY", sc, context);
			break;
		case WEEK:
			// The 'IW' format yields the ISO week of the year.
			appendDateToChar(sb, "IW", sc, context);
			break;
		case WEEKDAY:
			// shift the day number of TO_CHAR by one, wrapping 7 around to 1
			sb.append("MOD(");
			appendDateToChar(sb, "D", sc, context);
			sb.append(", 7) + 1");
			break;
		case HOUR:
			appendDateExtractPart(sb, "HOUR", sc, context);
			break;
		case MINUTE:
			appendDateExtractPart(sb, "MINUTE", sc, context);
			break;
		case SECOND:
			// EXTRACT(SECOND ...) returns a decimal, floor it to whole seconds
			sb.append("floor(");
			appendDateExtractPart(sb, "SECOND", sc, context);
			sb.append(')');
			break;
		case MILLISECOND:
			// The 'FF3' format yields the first three digits of the fractional seconds, that is,
			// the milliseconds.
			appendDateToChar(sb, "FF3", sc, context);
			break;
		}
	}

	/**
	 * Produces EXTRACT(<part> FROM <shifted value>), where part is one of the field names passed
	 * in by renderDatePartFunction.
	 */
	private void appendDateExtractPart(QueryStringBuilder sb, String part, SelectColumn sc, IContext context) throws InvalidQueryException {
		sb.append("EXTRACT(");
		sb.append(part);
		sb.append(" FROM ");
		renderDateAsDateWithTimeZone(sb, sc, context);
		sb.append(')');
	}
	
	/**
	 * Casting the TO_CHAR text to number(10) turns formatted values such as "080" into plain
	 * numbers such as 80.
	 */
	private void appendDateToChar(QueryStringBuilder sb, String format, SelectColumn sc, IContext context) throws InvalidQueryException {
		sb.append("CAST(");
		sb.append("TO_CHAR(");
		renderDateAsDateWithTimeZone(sb, sc, context);
		sb.append(", '").append(format).append("') AS number(10))");
	}
	
	/**
	 * Render a date expression with OracleDB specific SQL, shifted into the session time zone.
	 */
	private void renderDateAsDateWithTimeZone(QueryStringBuilder sb, SelectColumn sc, IContext context) throws InvalidQueryException {
		// Add the session time zone offset as two component interval values (hours and minutes).
		String sessionTZ = TimeZoneUtil.getSessionTimeZone(context).getID();
		// The expression is rendered three times: once as the base and twice inside FROM_TZ.
		// FROM_TZ reads the value as local time in the session zone to obtain that zone's offset
		// for that date and time. For a zone at +05:30, this adds 5 hours and then 30 minutes.
		renderExpression(context, sb, sc);
		sb.append(" + NUMTODSINTERVAL(");
        sb.append("EXTRACT(");
        sb.append("TIMEZONE_HOUR FROM ");
        sb.append("FROM_TZ(");
        renderExpression(context, sb, sc);
        // The zone ID is placed directly inside a quoted SQL string literal.
        sb.append(", '").append(sessionTZ).append("'");
        sb.append(")");
        sb.append(")");
        sb.append(", 'HOUR'");
        sb.append(")");
		sb.append(" + NUMTODSINTERVAL(");
        sb.append("EXTRACT(");
        sb.append("TIMEZONE_MINUTE FROM ");
        sb.append("FROM_TZ(");
        renderExpression(context, sb, sc);
        sb.append(", '").append(sessionTZ).append("'");
        sb.append(")");
        sb.append(")");
        sb.append(", 'MINUTE'");
        sb.append(")");
	}
	
	@Override
	protected void renderDateDiffFunction(IContext context, QueryStringBuilder sb, DatePartType datePartType, SelectColumn sc1, SelectColumn sc2) throws InvalidQueryException {
		boolean dateDiffDefault = true;
		switch (datePartType) {
		case YEAR:
			break;
		case QUARTER:
			sb.append('(');
			renderDateDiffFunction(context, sb, DatePartType.YEAR, sc1, sc2);
			sb.append(')');
			sb.append(" * 4");
			sb.append(" + ");
			break;
		case MONTH:			
			sb.append('(');
			renderDateDiffFunction(context, sb, DatePartType.YEAR, sc1, sc2);
			sb.append(')');
			sb.append(" * 12");
			sb.append(" + ");
			break;
		case DAYOFYEAR:
		case DAY:
		case WEEKDAY:
			dateDiffDefault = false;
			// Subtracting the two values gives an interval whose DAY field is the whole number of
			// days. These cases skip the time zone shift of the default path.
			sb.append("EXTRACT(DAY FROM ");
			renderExpression(context, sb, sc2);
			sb.append(" - ");
			renderExpression(context, sb, sc1);
			sb.append(')');
			break;
		case WEEK:
			// The week difference is the gap between the two year starts in days, divided by 7 and
			// cast to number(10), plus the ISO week difference added by the default path.
			ExtendedFunction f1 = new ExtendedFunction("TRUNC");
			f1.addItem(sc1);
			f1.addItem(", 'YEAR'");
			ExtendedFunction f2 = new ExtendedFunction("TRUNC");
			f2.addItem(sc2);
			f2.addItem(", 'YEAR'");
			
			sb.append("CAST((");
			renderExpression(context, sb, f2);
			sb.append(" - ");
			renderExpression(context, sb, f1);
			sb.append(") / 7 AS number(10))");
			sb.append(" + ");
			break;
		case HOUR:
			dateDiffDefault = false;
			// Scaling the interval by 24 turns hours into days, so the DAY field counts whole
			// hours. A 2.5 hour gap becomes 60 hours, that is 2 days 12 hours, and yields 2.
			// MINUTE and SECOND use 1440 and 86400 the same way.
			sb.append("EXTRACT(DAY FROM ");
			sb.append('(');
			renderExpression(context, sb, sc2);
			sb.append(" - ");
			renderExpression(context, sb, sc1);
			sb.append(')');
			sb.append(" * 24)");
			break;
		case MINUTE:
			dateDiffDefault = false;
			sb.append("EXTRACT(DAY FROM ");
			sb.append('(');
			renderExpression(context, sb, sc2);
			sb.append(" - ");
			renderExpression(context, sb, sc1);
			sb.append(')');
			sb.append(" * 1440)");
			break;
		case SECOND:
			dateDiffDefault = false;
			sb.append("EXTRACT(DAY FROM ");
			sb.append('(');
			renderExpression(context, sb, sc2);
			sb.append(" - ");
			renderExpression(context, sb, sc1);
			sb.append(')');
			sb.append(" * 86400)");
			break;
		case MILLISECOND:
			// Whole seconds times 1000, plus the difference of the 'FF3' millisecond parts added
			// by the default path.
			sb.append('(');
			renderDateDiffFunction(context, sb, DatePartType.SECOND, sc1, sc2);
			sb.append(')');
			sb.append(" * 1000");
			sb.append(" + ");
			break;
		}
		if (dateDiffDefault) {
			renderDatePartFunction(context, sb, datePartType, sc2);
			sb.append(" - ");
			renderDatePartFunction(context, sb, datePartType, sc1);
		}
	}
	
	@Override
	protected void renderCaseExpr(IContext context, QueryStringBuilder sb, CaseExpr caseExpr)
			throws InvalidQueryException {
		// Simple CASE: string literals and string parameters in WHEN are converted with TO_NCHAR
		// to the national character type before they are compared with the switch value.
		if (caseExpr.getSwitchExpr()!=null) {
			sb.append("CASE");
			if (caseExpr.getSwitchExpr()!=null) {
				sb.append(' ');
				renderExpression(context, sb, caseExpr.getSwitchExpr());
			}
			for (CaseExpr.WhenClause whenClause : caseExpr.getWhenClauses()) {
				SelectColumn whenExpr = whenClause.getWhenExpr();
				if (whenExpr instanceof ValueUnknown) {
					if (((ValueUnknown)whenExpr).getPrimitiveType() == IMetaPrimitive.PrimitiveType.String) {
						ExtendedFunction extendedFunction = new ExtendedFunction("TO_NCHAR");
						extendedFunction.addItem(whenExpr);
						whenExpr = extendedFunction;
					}
				} else if (whenExpr instanceof ValueString) {
					ExtendedFunction extendedFunction = new ExtendedFunction("TO_NCHAR");
					extendedFunction.addItem(whenExpr);
					whenExpr = extendedFunction;
				}
				sb.append(" WHEN ");
				renderExpression(context, sb, whenExpr);
				sb.append(" THEN ");
				renderExpression(context, sb, whenClause.getThenExpr());
			}
			if (caseExpr.getElseExpr()!=null) {
				sb.append(" ELSE ");
				renderExpression(context, sb, caseExpr.getElseExpr());
			}
			sb.append(" END");
		} else {

			sb.append("CASE");
			for (CaseExpr.WhenClause whenClause : caseExpr.getWhenClauses()) {
				SelectColumn whenExpr = whenClause.getWhenExpr();
				// Searched CASE: a bare boolean WHEN becomes "expr = true", which renders as "= 1"
				// because booleans are written as 1 or 0.
				if (whenExpr instanceof ValueBoolean) {
					WhereTerm whenTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					whenTerm.setOperatorType(whenExpr.getOperatorType());
					whenTerm.setLeftElementField(whenExpr);
					whenTerm.setRightElementField(ValueBoolean.getInstanceTrue());
					whenExpr = whenTerm;
				}

				sb.append(" WHEN ");
				renderExpression(context, sb, whenExpr);
				sb.append(" THEN ");
				renderExpression(context, sb, whenClause.getThenExpr());
			}
			if (caseExpr.getElseExpr()!=null) {
				sb.append(" ELSE ");
				renderExpression(context, sb, caseExpr.getElseExpr());
			}
			sb.append(" END");
		}
	}
	
	@Override
	protected void renderCastDataType(QueryStringBuilder sb, DataType dataType, Integer dataLength, Integer precision, Integer scale) {
		if (dataType == DataType.STRING && dataLength == null) {
			// A string cast without a length becomes nvarchar2(29). All other casts use the base
			// renderer.
			sb.append("nvarchar2(29)");
		} else {
			super.renderCastDataType(sb, dataType, dataLength, precision, scale);
		}
	}

	@Override
	protected void renderExpression(QueryStringBuilder sb, ValueBoolean valueBool) {
		// Booleans are written as the numbers 1 and 0.
		sb.append(valueBool.getValue() ? 1 : 0);
	}

	@Override
	protected void renderExpression(QueryStringBuilder sb, ValueDate valueDate) {
		// SimpleDateFormat formats in the JVM default time zone, and this pattern keeps
		// milliseconds.
		sb.append(String.format("timestamp'%s'", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(valueDate.getValue())));
	}
	
	@Override
	protected void renderExpression(IContext context, QueryStringBuilder sb, AggregateExpr aggregateExpr)
			throws InvalidQueryException {
		
		// MIN or MAX of a boolean is computed on its integer form and cast back to boolean. For
		// example, MAX over true and false is MAX(1, 0) = 1, that is, true.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregateExpr.getExpr().getPrimitiveType())
				&& (AggregateFunction.MIN.equals(aggregateExpr.getAggregateFunction()) || AggregateFunction.MAX
						.equals(aggregateExpr.getAggregateFunction()))) {
			sb.append("CAST(");
			sb.append(aggregateExpr.getAggregateFunction().toString());
			sb.append('(');
			if (aggregateExpr.mustDistinctAggregate()) {
	            sb.append("DISTINCT ");
	        }
	        sb.append("CAST(");
	        renderExpression(context, sb, aggregateExpr.getExpr());
	        sb.append(" AS ");
	        renderCastDataType(sb, DataType.INTEGER);
	        sb.append(")) AS ");
	        renderCastDataType(sb, DataType.BOOLEAN);
	        sb.append(')');
		} else {
			super.renderExpression(context, sb, aggregateExpr);
		}
	}

	@Override
	protected void renderOrderByTerms( IContext context, QueryStringBuilder sb, OrderByTerms terms, boolean renderAlias) throws InvalidQueryException {
		renderOrderByTerms(context, sb, new ISelectorLocationRenderer() {

			@Override
			public void renderOrderByTermField(IContext context1, QueryStringBuilder sb, SelectColumn field)
					throws InvalidQueryException {
				boolean nclob = false;
				if (field instanceof SelectorLocation) {
					SelectorLocation locationOderBy = (SelectorLocation) field;
					if (hasNClob(locationOderBy))
						nclob = true;
				}
				if (nclob)
					sb.append("dbms_lob.substr(");

				if (field.getAlias() != null)
					renderIdentifier(sb, field.getAlias());
				else {
					renderExpression(context1, sb, field);
				}
				if (nclob)
					sb.append(')'); // dbms_lob.substr
			}
		}, terms, renderAlias);
	}
	
	/**
	 * Needed when DISTINCT is used
	 */
	private void renderOracleSelectColumns(QueryStringBuilder sb, SelectColumns columns, IContext context) throws InvalidQueryException {
		// Aliases are written without the AS keyword.
		renderOracleSelectColumns(sb, columns, false, context);
	}
	
	private void renderOracleSelectColumns(QueryStringBuilder sb, SelectColumns columns, boolean useAlias, IContext context) throws InvalidQueryException {
		if (columns != null && columns.size() > 0) {
			renderOracleSelectColumn(sb, columns.get(0), useAlias, context);
			for (int i=1; i<columns.size(); i++) {
				renderComa(sb);
				renderOracleSelectColumn(sb, columns.get(i), useAlias, context);
			}
		}
	}
	
	/**
	 * Render a select column of SelectorLocation to the knowledge of Oracle needing nclob to be accounted for
	 */
	private void renderOracleSelectColumn(QueryStringBuilder sb, SelectColumn column, boolean useAlias, IContext context) throws InvalidQueryException {
		if (column instanceof SelectorLocation)
			renderOracleExpression(sb, (SelectorLocation)column);
		else
			renderExpression(context, sb, column);
		// An empty alias is treated as no alias.
		if (column.getAlias() != null && !column.getAlias().equals("")) {
			sb.append(" ");
			if (useAlias)
				sb.append("AS ");
			renderIdentifier(sb, column.getAlias());
		}
	}
	
	/**
	 * Wraps the location in dbms_lob.substr when hasNClob reports an NCLOB, and otherwise renders
	 * the location unchanged.
	 */
	private void renderOracleExpression(QueryStringBuilder sb, SelectorLocation localSelectorLocation) {
		if (hasNClob(localSelectorLocation)) {
			sb.append("dbms_lob.substr(");
			renderExpression(sb, localSelectorLocation);
			sb.append(')');
		} else {
			renderExpression(sb, localSelectorLocation);
		}
	}

	/**
	 * A String column with length 0 (unbounded) or above MAX_NVARCHAR2_LENGTH counts as NCLOB. For
	 * example, length 4000 is NCLOB while 255 is not. A missing meta primitive counts as not
	 * NCLOB.
	 */
	private boolean hasNClob(SelectorLocation localSelectorLocation) {
		IMetaPrimitive metaPrimitive = localSelectorLocation.getMetaPrimitive();
		return (metaPrimitive != null
				&& IMetaPrimitive.PrimitiveType.String.equals(metaPrimitive.getType()) && (metaPrimitive.getLength() == 0 || metaPrimitive.getLength() > MAX_NVARCHAR2_LENGTH));
	}
}
