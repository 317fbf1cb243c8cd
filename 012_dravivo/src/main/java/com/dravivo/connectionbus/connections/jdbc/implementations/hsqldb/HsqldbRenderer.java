/*
 * Turns OQL SelectQuery trees into HSQLDB SQL text by overriding rendering hooks of OQLRenderer,
 * appending everything to one QueryStringBuilder in call order. renderNonUnionQuery is the entry
 * point for a plain query. It either emits a CALL for a lone nextvalue function, or renders the
 * select body through renderCleanQuery and then ORDER BY, LIMIT and OFFSET. For unions, each part
 * is rendered the same way inside parentheses, and the main part adds the outer ordering and
 * paging. Date extraction and date differences wrap each timestamp in a call to MX_TOLOCALDATETIME
 * with the session time zone id, so the database computes them on local times.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OQLRenderer;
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
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

/**
 * HSQLDB specific implementation of the OQLRenderer. For certain functions that
 * do not exist in HSQLDB, emulated methods are implemented.
 */
public class HsqldbRenderer extends OQLRenderer
{
	/**
	 * Function name emitted as MX_TOLOCALDATETIME(expr, 'zoneId') by the date part, millisecond
	 * and date diff renderers; the zone id comes from TimeZoneUtil.getSessionTimeZone for the
	 * current context.
	 */
	public static final String TO_LOCAL_DATE_TIME_FUNCTION_NAME = "MX_TOLOCALDATETIME";
	
	/**
	 * Initialize a newly created object
	 * 
	 * @param rootMapper the equivalent root element mapper
	 */
	public HsqldbRenderer(Mapper rootMapper)
	{
		// Both identifier quotes are double quotes, so a name renders as "Name";
		// renderExtendedFunction reads these same quote fields for sequence names.
		super('"', '"', rootMapper);
	}

	/**
	 * Indicates in which case identifiers' names for tables and columns are rendered (upper or lower)
	 * 
	 * @return false, because this renderer will not alter the case of the entity or property name
	 */
	@Override
	protected boolean getUpperCaseIdentifiers()
	{
		// Names keep their original case; with the double quotes this matters, because standard
		// SQL treats quoted identifiers as case-sensitive.
		return false;
	}

	/**
	 * Renders a query that does not contain any union elements
	 * 
	 * @param context
	 *            user information
	 * @param builder
	 *            The SQL query builder object
	 * @param selectQuery
	 *            The query object to render
	 * @throws InvalidQueryException
	 */
	@Override
	public void renderNonUnionQuery(IContext context, QueryStringBuilder builder, SelectQuery selectQuery) throws InvalidQueryException
	{
		// Sequence (generator) support.
		if ((selectQuery.getFrom() == null) && (selectQuery.getSelectColumns() != null) && (selectQuery.getSelectColumns().size() == 1))
		{
			// Only a FROM-less query with exactly one select column reaches here, so index 0 is
			// the whole select list.
			SelectColumn column = selectQuery.getSelectColumns().get(0);
			if ((column instanceof ExtendedFunction) && "nextvalue".equals(((ExtendedFunction) column).getFunctionName()))
			{
				// The sequence call is emitted as a statement of its own, e.g. a sequence "seq"
				// gives CALL NEXT VALUE FOR "seq"; the return skips ORDER BY, LIMIT and OFFSET,
				// which make no sense for it.
				builder.append("CALL ");
				// The sequence name is rendered with identifier quotes.

				renderExtendedFunction(context, builder, (ExtendedFunction) column);
				return;
			}
		}

		renderCleanQuery(selectQuery, builder, context);

		OrderByTerms orderByTerms = selectQuery.getOrderByTerms();

		// A default ordering is only synthesized when paging is requested, giving LIMIT/OFFSET a
		// defined row order to page over; unpaged queries keep whatever orderByTerms held,
		// possibly null.
		if ((selectQuery.getLimit() > 0 ) || (selectQuery.getOffset() > 0 ))
		{
			// Without an explicit order, paging orders by the first selected column.
			if (orderByTerms == null || orderByTerms.size()==0)
			{
				
				SelectColumns selectColumns = selectQuery.getSelectColumns();
				if (selectColumns != null && selectColumns.size()>0)
				{
					// A fresh OrderByTerms is built instead of editing the query's own list, so
					// the SelectQuery itself is left as it was.
					orderByTerms = new OrderByTerms();

					SelectColumn firstColumn = selectColumns.get(0);
					SelectorLocation selector = null;
					// The alias wins over the column name. For example, a first column with alias
					// "total" and limit 10 gives ordering by a selector named total. A first
					// column with no alias that is not a SelectorLocation, such as an unaliased
					// expression, adds no term, so the list stays empty.
					if(firstColumn.getAlias() != null)
					{
						selector = new SelectorLocation(firstColumn.getAlias());	
					}
					else if(firstColumn instanceof SelectorLocation)
					{
						selector = new SelectorLocation(((SelectorLocation) firstColumn).getName());
					}

					if(selector != null)
					{						
						OrderByTerm orderByTerm = new OrderByTerm(selector);
						orderByTerms.addTerm(orderByTerm);
					}
				}			
			}
		}
		
		// The keyword and the terms are rendered by two separate calls, and both come before LIMIT
		// and OFFSET, which HSQLDB expects after ORDER BY.
		renderOrderBy(builder, orderByTerms);
		renderOrderByTerms(context, builder, orderByTerms);
		if (selectQuery.getLimit() > 0)
		{
			// Only positive values are written, so 0 means no limit; limit 10 with offset 20
			// appends " LIMIT 10 OFFSET 20".
			builder.append(" LIMIT " + selectQuery.getLimit());
		}
		if (selectQuery.getOffset() > 0)
		{
			builder.append(" OFFSET " + selectQuery.getOffset());
		}
	}

	
	/**
	 * Emits the body of a select in the order SQL needs: the select list, any extra DISTINCT
	 * ordering columns, then FROM, JOIN, WHERE, GROUP BY and HAVING; each keyword call is paired
	 * with the call that renders its content.
	 */
	private void renderCleanQuery(SelectQuery selectQuery, QueryStringBuilder builder, IContext context) throws InvalidQueryException
	{
		renderSelect(builder, selectQuery.isDistinct());
		renderSelectColumns(context, builder, selectQuery.getSelectColumns(), true);
		
		// With SELECT DISTINCT, order by expressions missing from the select list are added to it.
		if(selectQuery.isDistinct() && selectQuery.getOrderByTerms()!=null && selectQuery.getOrderByTerms().size()>0)
		{
			// This repeats the null and size check of the enclosing condition, so it always passes
			// here.
			OrderByTerms terms = selectQuery.getOrderByTerms();
			if (terms != null && terms.size() > 0)
			{
				SelectColumns listedOrderBy = null;

				SelectColumns selectedColumns = selectQuery.getSelectColumns();
				for (OrderByTerm term : selectQuery.getOrderByTerms())
				{
					SelectColumn orderColumn = term.getField();
					// Membership uses the SelectColumns contains test on the field object, so an
					// order term counts as selected only when that test matches it against a
					// select list entry.
					if(!selectedColumns.contains(orderColumn))
					{
						if(listedOrderBy == null)
							listedOrderBy = new SelectColumns();
						listedOrderBy.addColumns(orderColumn);
					}
				}
				
				if(listedOrderBy != null)
				{
					// The comma joins the extra columns to the already rendered select list. These
					// columns also take part in DISTINCT duplicate removal, because they are now
					// in the select list.
					renderComa(builder);
					renderSelectColumns(context, builder, listedOrderBy, true);
				}
			}
		}
		
		renderFromClause(context, builder, selectQuery.getFrom());
		renderJoinClause(context, builder, selectQuery.getJoin());
		renderWhere(builder, selectQuery.getWhere());
		renderWhereClause(context, builder, selectQuery.getWhere());
		renderGroupBy(builder, selectQuery.getGroupColumns());
		renderGroupByTerms(context, builder, selectQuery.getGroupColumns());
		renderHaving(builder, selectQuery.getHaving());
		// HAVING conditions are rendered by the same routine as WHERE conditions.
		renderWhereClause(context, builder, selectQuery.getHaving());
	}

	/**
	 * Renders the main part of the union query
	 * 
	 * @param context
	 *            user information
	 * @param builder
	 *            the SQL query builder object
	 * @param selectQuery
	 *            The query object to render
	 * @throws InvalidQueryException
	 */
	@Override
	public void renderUnionMainPart(IContext context, QueryStringBuilder builder, SelectQuery selectQuery) throws InvalidQueryException
	{
		// Unlike renderNonUnionQuery, no default ordering is synthesized here; only the union's
		// own terms, limit and offset are used.
		renderOrderBy(builder, selectQuery.getOrderByTerms());
		renderOrderByTerms(context, builder, selectQuery.getOrderByTerms());
		if (selectQuery.getLimit() > 0)
		{
			builder.append(" LIMIT " + selectQuery.getLimit());
		}
		if (selectQuery.getOffset() > 0)
		{
			builder.append(" OFFSET " + selectQuery.getOffset());
		}
	}

	/**
	 * Renders a substatement query that appears in a union query
	 * 
	 * @param context
	 *            user information
	 * @param builder
	 *            the SQL query builder object
	 * @param selectQuery
	 *            The query object to render
	 * @throws InvalidQueryException
	 */
	@Override
	public void renderUnionQueryPart(IContext context, QueryStringBuilder builder, SelectQuery selectQuery) throws InvalidQueryException
	{
		// The parentheses keep each part's own ORDER BY, LIMIT and OFFSET bound to that part
		// rather than to the whole union.
		builder.append('(');
		renderNonUnionQuery(context, builder, selectQuery);
		builder.append(')');
	}
	
	@Override
	protected void internalRenderWhereTerm(IContext context, QueryStringBuilder builder, WhereTerm whereTerm) throws InvalidQueryException
	{
		// A comparison whose two sides are both ValueUnknown gets the left side wrapped in
		// CAST(value AS type), using the value's primitive type, so the comparison has a declared
		// type; without a primitive type the term is left as is.
		if ((whereTerm.getLeftElementField() instanceof ValueUnknown) 
				&& (whereTerm.getRightElementField() instanceof ValueUnknown))
		{			
			ValueUnknown leftValue = (ValueUnknown)whereTerm.getLeftElementField();
			if (leftValue.getPrimitiveType() != null)
			{
				ExtendedFunction newLeftElement = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
				newLeftElement.addItem(leftValue);
				newLeftElement.addItem(DataType.parse(leftValue.getPrimitiveType()));
				// The cast is applied to a clone, so the WhereTerm passed in is not the one whose
				// left side is replaced.
				whereTerm = whereTerm.clone();
				whereTerm.setLeftElementField(newLeftElement);
			}
		}
		
		super.internalRenderWhereTerm(context, builder, whereTerm);
	}
	
	@Override
	protected boolean renderWhereTermLeftExpression(IContext context, QueryStringBuilder builder, WhereTerm whereTerm) throws InvalidQueryException
	{
		if (WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType()) &&
				(whereTerm.getLeftElementField() instanceof SelectorLocation))
		{
			IMetaPrimitive leftPart = ((SelectorLocation)whereTerm.getLeftElementField()).getMetaPrimitive();
			// LIKE on a left side whose meta primitive is not a String is rendered as text first.
			// For example, an integer attribute gives CAST(col AS VARCHAR_IGNORECASE(29)) LIKE
			// ...; the super call's result is passed through unchanged. A null meta primitive gets
			// no cast.
			if ((leftPart != null) && (IMetaPrimitive.PrimitiveType.String != leftPart.getType()))
			{
				builder.append("CAST(");
				boolean result = super.renderWhereTermLeftExpression(context, builder, whereTerm);
				builder.append(" AS VARCHAR_IGNORECASE(29))");
				return result;
			}
		}
		
		return super.renderWhereTermLeftExpression(context, builder, whereTerm);
	}
	
	@Override
	protected void renderExtendedFunction(IContext context, QueryStringBuilder builder, ExtendedFunction function) throws InvalidQueryException
	{
		if ("nextvalue".equals(function.getFunctionName()))
		{
			builder.append("NEXT VALUE FOR ");
			builder.append(identifierOpeningQuote);
			// The first item of the function must be a ValueString holding the sequence name; any
			// other item type makes this cast throw ClassCastException.
			builder.append(((ValueString)function.getSelectColumnsIterator().next()).getValue());
			builder.append(identifierClosingQuote);
		}
		else
		{
			super.renderExtendedFunction(context, builder, function);
		}
	}
	
	@Override
	protected void renderExpression(IContext context, QueryStringBuilder builder, SelectColumnGroup selectColumn) throws InvalidQueryException
	{		
		// Binary operators are stored on the second column of the group, so a group with one
		// column, or no operator on the second, goes straight to the base renderer.
		if ((selectColumn.getColumns().size() > 1) && (selectColumn.getColumns().get(1).getOperatorType() != null))
		{
			SelectColumn.OperatorType operator = selectColumn.getColumns().get(1).getOperatorType();
			if (SelectColumn.OperatorType.BITAND.equals(operator) || SelectColumn.OperatorType.BITOR.equals(operator))

			{
				// For example, a BITAND b renders BITAND(a, b), while a BITAND b BITAND c is
				// rejected with InvalidQueryException.
				if (selectColumn.getColumns().size() > 2)
				{
					throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
				}
				
				if (SelectColumn.OperatorType.BITAND.equals(operator))
				{
					builder.append("BITAND");
				}
				else
				{
					builder.append("BITOR");
				}
				
				builder.append('(');
				renderExpressionWithoutOperator(context, builder, selectColumn.getColumns().get(0));
				builder.append(", ");
				renderExpressionWithoutOperator(context, builder, selectColumn.getColumns().get(1));
				builder.append(')');
			}
			else if (SelectColumn.OperatorType.MODULO.equals(operator))
			{
				// The modulo operator becomes a function call, so a MODULO b renders MOD(a, b).
				builder.append("MOD");
				builder.append('(');
				renderExpressionWithoutOperator(context, builder, selectColumn.getColumns().get(0));
				builder.append(", ");
				renderExpressionWithoutOperator(context, builder, selectColumn.getColumns().get(1));
				builder.append(')');
			}
			else
			{
				super.renderExpression(context, builder, selectColumn);
			}
		}
		else
		{
			super.renderExpression(context, builder, selectColumn);
		}
	}
	
	@Override
	protected void renderDatePartFunction(IContext context, QueryStringBuilder builder, DatePartType datePart, SelectColumn selectColumn) throws InvalidQueryException
	{
		// Each part becomes PART(MX_TOLOCALDATETIME(expr, 'zone')), e.g.
		// YEAR(MX_TOLOCALDATETIME(col, 'UTC')). DAY maps to DAYOFMONTH and WEEKDAY to DAYOFWEEK.
		switch (datePart)
		{
			case YEAR:
				appendDateExtractPart(builder, "YEAR", selectColumn, context);
				break;
			case QUARTER:
				appendDateExtractPart(builder, "QUARTER", selectColumn, context);
				break;
			case MONTH:
				appendDateExtractPart(builder, "MONTH", selectColumn, context);
				break;
			case DAYOFYEAR:
				appendDateExtractPart(builder, "DAYOFYEAR", selectColumn, context);
				break;
			case DAY:
				appendDateExtractPart(builder, "DAYOFMONTH", selectColumn, context);
				break;
			case WEEK:
				appendDateExtractPart(builder, "WEEK", selectColumn, context);
				break;
			case WEEKDAY:
				appendDateExtractPart(builder, "DAYOFWEEK", selectColumn, context);
				break;
			case HOUR:
				appendDateExtractPart(builder, "HOUR", selectColumn, context);
				break;
			case MINUTE:
				appendDateExtractPart(builder, "MINUTE", selectColumn, context);
				break;
			case SECOND:
				// floor drops any fractional part from the extracted seconds, so 5.250 seconds
				// yields 5.
				builder.append("floor(");
				appendDateExtractPart(builder, "SECOND", selectColumn, context);
				builder.append(')');
				break;
			case MILLISECOND:
				//MILLISECOND = datediff(ts, trunc(timevalue), timevalue)
				QueryStringBuilder timeSpan = new QueryStringBuilder();
				timeSpan.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
				timeSpan.append('(');
				renderExpression(context, timeSpan, selectColumn);
				renderComa(timeSpan);
				timeSpan.append('\'');
				timeSpan.append(TimeZoneUtil.getSessionTimeZone(context).getID());
				timeSpan.append('\'');
				timeSpan.append(')');
				builder.append("DATEDIFF('ms', CAST(CAST(");
				builder.append(timeSpan);
				builder.append(" AS DATE) + ' ' + CAST(");
				builder.append(timeSpan);
				builder.append(" AS TIME) AS TIMESTAMP(0)), ");
				builder.append(timeSpan);
				builder.append(")");
				break;
			default:
				// Date parts not listed here append nothing.
				break;
		}
	}
	
	/**
	 * Appends PART(MX_TOLOCALDATETIME(expr, 'zone')); the two closing parentheses close the
	 * conversion call and then the part function.
	 */
	private void appendDateExtractPart(QueryStringBuilder builder, String datePart, SelectColumn selectColumn, IContext context) throws InvalidQueryException
	{
		builder.append(datePart);
		builder.append('(');
		builder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
		builder.append('(');
		renderExpression(context, builder, selectColumn);
		renderComa(builder);
		builder.append('\'');
		builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
		builder.append('\'');
		builder.append(')');
		builder.append(')');
	}
	
	@Override
	protected void renderDateDiffFunction(IContext context, QueryStringBuilder builder, DatePartType datePart, SelectColumn selectColumn1, SelectColumn selectColumn2) throws InvalidQueryException
	{
		switch (datePart)
		{		
			// Weeks are days divided by 7; since DATEDIFF returns an integer, 10 days gives 1.
			case WEEK:
				builder.append('(');
				renderDateDiffFunction(context, builder, DatePartType.DAY, selectColumn1, selectColumn2);
				builder.append(')');
				builder.append(" / 7");					
				break;
			// Quarters combine whole years and the quarter numbers: from 2020 Q4 to 2021 Q1 gives
			// 1 * 4 + 1 - 4 = 1. The QUARTER part passed on makes renderDatePartFunction emit
			// QUARTER(...) for each date.
			case QUARTER:
				builder.append('(');
				renderDateDiffFunction(context, builder, DatePartType.YEAR, selectColumn1, selectColumn2);
				builder.append(')');
				builder.append(" * 4");
				builder.append(" + ");
				renderDatePartFunction(context, builder, datePart, selectColumn2);
				builder.append(" - ");
				renderDatePartFunction(context, builder, datePart, selectColumn1);					
				break;
			default:
				// The other parts render DATEDIFF('unit', local(first), local(second)), with both
				// sides converted to the session time zone; getDateDiffTypeString throws before
				// anything is appended if the part has no unit.
				String typeStr = getDateDiffTypeString(datePart);
				builder.append("DATEDIFF('");
				builder.append(typeStr);
				builder.append("', ");
				builder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
				builder.append('(');
				renderExpression(context, builder, selectColumn1);
				renderComa(builder);
				builder.append('\'');
				builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
				builder.append('\'');
				builder.append(')');
				builder.append(", ");			
				
				builder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
				builder.append('(');
				renderExpression(context, builder, selectColumn2);
				renderComa(builder);
				builder.append('\'');
				builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
				builder.append('\'');
				builder.append(')');
				builder.append(')');			
		}			
	}
	
	/**
	 * Gets the datediff type string
	 * 
	 * @param datePart
	 *            the date part to return
	 * @return A string that represents the date part
	 * @throws InvalidQueryException
	 */
	private String getDateDiffTypeString(DatePartType datePart) throws InvalidQueryException
	{
		// DAYOFYEAR, DAY and WEEKDAY all count days. WEEK and QUARTER never reach this method,
		// because renderDateDiffFunction derives them from DAY and YEAR.
		switch (datePart)
		{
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
				break;
		}
		// Reached for any date part without a mapped unit string.
		throw new InvalidQueryException("Query contains an unknown date diff definition: " + datePart);
	}
	
	@Override
	protected void renderCastDataType(QueryStringBuilder builder, DataType dataType, Integer length, Integer precision, Integer scale)
	{
		// A string cast without a length becomes VARCHAR_IGNORECASE(16777216), a case-insensitive
		// text type; a given length, or any other type, is handled by the base renderer.
		if (dataType == DataType.STRING && length == null)
		{
			builder.append("VARCHAR_IGNORECASE(16777216)");
		}
		else
		{
			super.renderCastDataType(builder, dataType, length, precision, scale);
		}
	}
}
