/*
 * Turns the query object model into PostgreSQL SQL text by overriding the dialect-specific parts
 * of the shared renderer. A non-union query is written as the SELECT through HAVING part, then
 * ordering, LIMIT, OFFSET and an optional lock clause. For unions, each part is wrapped in
 * parentheses, while the main part appends ordering, offset and limit. Date part and date
 * difference functions are built from EXTRACT and date_trunc, with values shifted from UTC to the
 * requested zone and results cast to integer. All text goes into the caller's QueryStringBuilder
 * in call order, so the order of the render calls is the order of the SQL clauses.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.TimeZone;

public class PostgreSqlRenderer extends OqlRenderer {

	public PostgreSqlRenderer(Mapper mapper) {
		// The double quote is passed to the base renderer as both delimiter characters; PostgreSQL
		// delimits identifiers with double quotes.
		super('"', '"', mapper);
	}

	@Override
	public void renderNonUnionQuery(QueryStringBuilder sb, SelectQuery oql) throws InvalidQueryException {
				
		// first render the "SELECT ... FROM X WHERE Y GROUP BY Z HAVING Q"
		renderCleanQuery(oql, sb);
		
		// then render orderby
		renderOrderBy(sb, oql.getOrderByTerms());
		renderOrderByTerms(sb, oql.getOrderByTerms());
		// LIMIT is written before OFFSET here, while renderUnionMainPart writes them the other way
		// round; PostgreSQL accepts either order.
		renderLimit(oql, sb);
		renderOffset(oql, sb);
		this.renderForUpdate(sb, oql.getLockType());
	}

	private void renderLimit(SelectQuery oql, QueryStringBuilder sb) {
		// Zero or a negative limit means unlimited, so no clause is written. The value goes
		// through the generic expression path rather than being concatenated directly into the
		// text.
		if (oql.getLimit() > 0) {
			// only add the limit if it has any item
			sb.append(" LIMIT ");
			super.renderExpression(sb, ValueUnknown.getInstanceWithValue(oql.getLimit()));
		}
	}

	private void renderOffset(SelectQuery oql, QueryStringBuilder sb) {
		if (oql.getOffset() > 0) {
			// only add the offset if it is positive
			sb.append(" OFFSET ");
			super.renderExpression(sb, ValueUnknown.getInstanceWithValue(oql.getOffset()));
		}
	}

	/**
	 * Writes everything up to HAVING; the caller appends ordering, paging and locking afterwards.
	 */
	private void renderCleanQuery(SelectQuery oql, QueryStringBuilder sb) throws InvalidQueryException {
		renderSelect(sb, oql.isDistinct());
		
		SelectColumns columns = oql.getSelectColumns();
		// PostgreSQL rejects SELECT DISTINCT when an ORDER BY expression is missing from the
		// select list, so any missing order-by fields are appended to the columns that get
		// rendered.
		if (oql.isDistinct()) {
			// a distinct query needs the orderby fields in the select list
			// The select column list will be adjusted as necessary
			if (oql.getOrderByTerms() != null && oql.getOrderByTerms().size() > 0) {
				OrderByTerms orderby = oql.getOrderByTerms();
				if (orderby == null || orderby.size() == 0) {
					// no orderby
				} else {

					// The copy is made lazily on the first missing field, so the query's own
					// column list is never modified. For example, with select a, b and order by c,
					// a, the columns rendered are a, b, c.
					SelectColumns extraColumns = null;
					for (OrderByTerm orderByTerm : oql.getOrderByTerms()) {
						SelectColumn column = orderByTerm.getField();
						boolean found = columns.contains(column);
						if (!found) {
							// columns unchanged. copy them now
							if (extraColumns == null) {
								extraColumns = new SelectColumns();
								// we have to create a NEW list from the set of columns
								for (int i = 0; i < columns.size(); i++) {
									extraColumns.addColumns(columns.get(i));
								}
								columns = extraColumns;
							}

							extraColumns.addColumns(column);
						}
					}
				}
			}
		}

		// and render the select list
		renderSelectColumns(sb, columns, true);

		// fromClause
		renderFromClause(sb, oql.getFrom());
		
		// join clause
		renderJoinClause(sb, oql.getJoin());

		// where
		renderWhere(sb, oql.getWhere());
		renderWhereClause(sb, oql.getWhere());
		
		// group by
		renderGroupBy(sb, oql.getGroupColumns());
		renderGroupByTerms(sb, oql.getGroupColumns());

		// having
		renderHaving(sb, oql.getHaving());
		renderWhereClause(sb, oql.getHaving());
	}
	

	/**
	 * LIKE becomes PostgreSQL's ILIKE, so pattern matches ignore case; every other operator uses
	 * the base rendering.
	 */
	protected void renderOperator(QueryStringBuilder sb, WhereTerm.WhereTermOperatorType whereTermOperatorType) {
		switch (whereTermOperatorType) {
		case LIKE:
			sb.append("ILIKE"); //case insensitive LIKE
			break;
		default:
			super.renderOperator(sb, whereTermOperatorType);
			break;
		}
	}

	protected void renderExpression(QueryStringBuilder sb, AggregateExpr aggregateExpr) throws InvalidQueryException {

		// PostgreSQL has no MIN or MAX for boolean, so the value is aggregated as an integer and
		// cast back. MAX over x renders roughly as CAST(MAX(CAST(x AS int-type)) AS bool-type),
		// keeping DISTINCT inside the aggregate when it is requested.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregateExpr.getExpr().getPrimitiveType())&& 
				(AggregateFunction.MIN.equals(aggregateExpr.getAggregateFunction()) || AggregateFunction.MAX.equals(aggregateExpr.getAggregateFunction()))){
			// MIN/MAX over booleans: aggregate as integers and cast the result back to boolean
			sb.append("CAST(");
			sb.append(aggregateExpr.getAggregateFunction().toString());
			sb.append('(');
			if (aggregateExpr.mustDistinctAggregate())
				sb.append("DISTINCT ");
			
			sb.append("CAST(");
			renderExpression(sb, aggregateExpr.getExpr());
			sb.append(" AS ");
			renderCastDataType(sb, DataType.INTEGER);	
			sb.append(")) AS ");
			renderCastDataType(sb, DataType.BOOLEAN);			
			sb.append(')');				
		} else
			super.renderExpression(sb, aggregateExpr);
	}

	/**
	 * Booleans are rendered as the literal keywords TRUE or FALSE rather than through the generic
	 * path.
	 */
	protected void renderExpression(QueryStringBuilder sb, ValueBoolean expr) {
		sb.append(expr.getValue() ? "TRUE" : "FALSE");
	}

	/**
	 * Because LIKE is rendered as ILIKE, a non-string attribute on the left gets a ::text cast, so
	 * numbers or dates can be pattern-matched. The base method's return value is passed through
	 * unchanged.
	 */
	protected boolean renderWhereTermLeftExpression(QueryStringBuilder sb, WhereTerm term) throws InvalidQueryException {
		boolean leftIsStringField = super.renderWhereTermLeftExpression(sb, term);
		if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType()) && (term.getLeftElementField() instanceof SelectorLocation)){
			SelectorLocation field = (SelectorLocation) term.getLeftElementField();
			if (field.getPrimitiveType()!=IMetaPrimitive.PrimitiveType.String){
				sb.append("::text"); 
			}			
		}
		
		return leftIsStringField;		
	}
	

	
	/**
	 * Writes the ordering and paging that apply to the whole union. Offset and limit are
	 * concatenated as plain numbers and are skipped when they are zero or negative.
	 */
	public void renderUnionMainPart(QueryStringBuilder sb, SelectQuery query) throws InvalidQueryException {
		renderOrderBy(sb, query.getOrderByTerms());
		renderOrderByTerms(sb, query.getOrderByTerms());
		
		if (query.getOffset() > 0) 
			sb.append(" OFFSET " + query.getOffset());
		if (query.getLimit() > 0) 
			sb.append(" LIMIT " + query.getLimit());
	}

	@Override
	public void renderUnionQueryPart(QueryStringBuilder sb, SelectQuery query) throws InvalidQueryException {
		// The parentheses let each union part keep its own ORDER BY, LIMIT and lock clause without
		// the database reading them as belonging to the whole union.
		sb.append('(');
		renderNonUnionQuery(sb, query);
		sb.append(')');
	}
	
	@Override
	protected void renderExtendedFunction(QueryStringBuilder sb, ExtendedFunction function) throws InvalidQueryException {
		// Renames the function to PostgreSQL's sequence function nextval. This changes the passed
		// object itself, so a later render sees the new name.
		if ("nextvalue".equals(function.getFunctionName())){
			function.setFunctionName("nextval");			
		}
		super.renderExtendedFunction(sb, function);
		
	}
	
	

	@Override
	protected void renderRoundFunction(QueryStringBuilder sb, ExtendedFunction function) throws InvalidQueryException {
		// ROUND(<number>::numeric,<decimals>)
		sb.append("ROUND(");
		
		SelectColumn number = null;
		SelectColumn decimals = null;
		int index = 0;
		
		// The first SelectColumn argument becomes the number. Any later one overwrites decimals,
		// so the last one wins, and elements that are not SelectColumns are skipped.
		for (Object preDecimals : function){
			if (preDecimals instanceof SelectColumn){
				if (index++==0){
					number = (SelectColumn)preDecimals;
				} else {
					decimals = (SelectColumn)preDecimals;
				}
			}
		}
		
		renderExpression(sb, number);
		// PostgreSQL's two-argument round exists only for numeric, so the number is cast. With
		// decimals, the output is ROUND(x::numeric, CAST(2 AS INT)).
		sb.append("::numeric");
		
		if (decimals != null) {
			sb.append(", CAST(");
			renderExpression(sb, decimals);
			sb.append(" AS INT)");
		}
		sb.append(')');
		
	}
	
	@Override
	protected void renderDatePartFunction(QueryStringBuilder sb, DatePartType datePartType, SelectColumn date, TimeZone dateTimeZone) throws InvalidQueryException {
		sb.append('(');
		
		switch (datePartType) {
		case YEAR:
			appendDateExtractPart(sb, "YEAR", date, dateTimeZone);
			break;
		case QUARTER:
			appendDateExtractPart(sb, "QUARTER", date, dateTimeZone);
			break;
		case MONTH:
			appendDateExtractPart(sb, "MONTH", date, dateTimeZone);
			break;
		case DAYOFYEAR:
			appendDateExtractPart(sb, "DOY", date, dateTimeZone);
			break;
		case DAY:
			appendDateExtractPart(sb, "DAY", date, dateTimeZone);
			break;
		case WEEK:
			appendDateExtractPart(sb, "WEEK", date, dateTimeZone);
			break;
		case WEEKDAY:
			appendDateExtractPart(sb, "DOW", date, dateTimeZone);
			// DOW yields 0 for Sunday through 6 for Saturday; adding 1 shifts this to the range 1
			// to 7.
			sb.append(" + 1");
			break;
		case HOUR:
			appendDateExtractPart(sb, "HOUR", date, dateTimeZone);
			break;
		case MINUTE:
			appendDateExtractPart(sb, "MINUTE", date, dateTimeZone);
			break;
		case SECOND:
			// truncate/floor seconds
			sb.append("floor(");
			
			// EXTRACT of SECOND includes the fraction, so 12.345 seconds floors to 12.
			appendDateExtractPart(sb, "SECOND", date, dateTimeZone);
			
			sb.append(')');
			break;
		// MILLISECONDS includes the whole seconds, so 12.345 seconds gives 12345 minus
		// floor(12.345) * 1000 = 12000, leaving 345.
		case MILLISECOND:
			// milliseconds include the whole seconds, so subtract the floored seconds
			appendDateExtractPart(sb, "MILLISECONDS", date, dateTimeZone);			
	
			sb.append(" - (");
			sb.append("floor(");
			appendDateExtractPart(sb, "SECOND", date, dateTimeZone);
			sb.append(')');
			sb.append(" * 1000)");
			break;
		default:
			throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType);		
		}
		
		//in psql, date_part returns a double so we cast to integer
		sb.append(")::integer");			
		
	}

	private void appendDateExtractPart(QueryStringBuilder sb, String extractPart, SelectColumn date, TimeZone dateTimeZone) throws InvalidQueryException {
		//extract a part of the date (for example day)
		sb.append("EXTRACT(");
		sb.append(extractPart);
		sb.append(" FROM ");
		// Both branches render the date, but only values that are not SelectorLocation attributes
		// get a ::timestamp cast.
		if (date instanceof SelectorLocation) {
			renderExpression(sb, date);
		} else {
			// expressions other than attributes are cast to timestamp
			renderExpression(sb, date);
			sb.append("::timestamp");
		}

		// The value is first read as UTC, then converted to wall-clock time in the target zone, so
		// the extracted part matches local time.
		sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + renderTimeZone(dateTimeZone) + "'");
		sb.append(')');
	}

	/**
	 * Each unit is the difference of coarser units scaled, plus the difference of the unit's own
	 * part. For QUARTER from 2020 Q4 to 2021 Q1, the year difference is 1, giving 1 * 4 + 1 - 4 =
	 * 1. Nested calls add their own parentheses and ::integer cast.
	 */
	@Override
	protected void renderDateDiffFunction(QueryStringBuilder sb, DatePartType datePartType, SelectColumn date1,
			SelectColumn date2, TimeZone dateTimeZone) throws InvalidQueryException {
		// datediff function
		//date_part(<datepart>, <date2>) - date_part(<datepart>, <date1>) +
		//(DATE_PART('year', <date2>) - DATE_PART('year', <date1>)) * <nrOfUnitsInYear>
		//add year to get a numerical representation between the two dates
		boolean needsDatePartFunctionRendering = true;
		
		sb.append('(');
		switch(datePartType){
			case YEAR:
				//intentionally empty
				break;
			case QUARTER:
				sb.append('(');
				renderDateDiffFunction(sb, DatePartType.YEAR, date1, date2, dateTimeZone);
				sb.append(')');
				sb.append(" * 4");
				sb.append(" + ");
				break;
			case MONTH:
				sb.append('(');
				renderDateDiffFunction(sb, DatePartType.YEAR, date1, date2, dateTimeZone);
				sb.append(')');
				sb.append(" * 12");
				sb.append(" + ");
				break;
			case DAYOFYEAR:
			case DAY:
			case WEEKDAY:
				//extract(epoch from date_trunc('month', now()))
				renderEpochInterval(sb, DatePartType.MONTH, date1, date2, dateTimeZone);
				sb.append(" / (3600 * 24)");
				sb.append(" + ");
				renderDatePartFunction(sb, DatePartType.DAY, date2, dateTimeZone);
				sb.append(" - ");
				renderDatePartFunction(sb, DatePartType.DAY, date1, dateTimeZone);
				needsDatePartFunctionRendering = false;
				break;
			case WEEK:
				// number of whole weeks between the two dates
				sb.append("trunc( ");
				// Both dates are truncated to the second, and the elapsed seconds divided by a
				// week's seconds are truncated to whole weeks.
				renderEpochInterval(sb, DatePartType.SECOND, date1, date2, dateTimeZone);
				sb.append(" / (3600 * 24 * 7)");
				sb.append(" ) ");
				needsDatePartFunctionRendering = false;
				break;
			case HOUR:
				// Hours between the two day starts, plus the hour difference. From 22:00 to 01:00
				// the next day, this gives 24 + 1 - 22 = 3.
				renderEpochInterval(sb, DatePartType.DAY, date1, date2, dateTimeZone);
				sb.append(" / 3600");
				sb.append(" + ");
				break;
			case MINUTE:
				renderEpochInterval(sb, DatePartType.HOUR, date1, date2, dateTimeZone);
				sb.append(" / 60");
				sb.append(" + ");
				break;
			case SECOND:
				renderEpochInterval(sb, DatePartType.MINUTE, date1, date2, dateTimeZone);
				sb.append(" + ");
				break;
			case MILLISECOND:				
				sb.append('(');
				renderDateDiffFunction(sb, DatePartType.SECOND, date1, date2, dateTimeZone);
				sb.append(')');
				sb.append(" * 1000");
				sb.append(" + ");
				break;
			default:
				throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType);
		}
		
		// DAY-like and WEEK cases are already complete, so only the remaining units add their own
		// part difference.
		if (needsDatePartFunctionRendering){
			//This only applies for those date part types that don't loop over month/day
			renderDatePartFunction(sb, datePartType, date2, dateTimeZone);
			sb.append(" - ");
			renderDatePartFunction(sb, datePartType, date1, dateTimeZone);
		}
		
		//in psql, date_part returns a double so we cast to integer
		sb.append(")::integer");
	}

	/**
	 * Renders the seconds between two dates after each is converted to the target zone and
	 * truncated to the given unit. Units other than year, month, day, hour, minute and second
	 * throw.
	 */
	private void renderEpochInterval(QueryStringBuilder sb, DatePartType datePartType, 
			SelectColumn date1, SelectColumn date2, TimeZone dateTimezone) throws InvalidQueryException {
		String epochInterval = "epoch";
		String datePartParam = null;
		switch(datePartType){
			case YEAR:
				datePartParam = "year";
				break;
			case MONTH:
				datePartParam = "month";
				break;
			case DAY:
				datePartParam = "day";
				break;
			case HOUR:
				datePartParam = "hour";
				break;
			case MINUTE:
				datePartParam = "minute";
				break;
			case SECOND:
				datePartParam = "second";
				break;
			default:
				throw new ConnectionBusRuntimeException("Incorrect epoch interval type: " + datePartType);
		}
		
		//extract the epoch from the interval of two dates
		sb.append("EXTRACT(");
		sb.append(epochInterval);
		sb.append(" FROM ");
		
		// The truncation wraps the time zone conversion, so boundaries such as midnight are local
		// rather than UTC.
		sb.append("date_trunc('").append(datePartParam).append("', ");
		renderExpression(sb, date2);
		// account for timezone conversions
		sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + renderTimeZone(dateTimezone) + "'");	
		sb.append(')');
		sb.append(" - ");
		sb.append("date_trunc('").append(datePartParam).append("', ");
		renderExpression(sb, date1);
		// account for timezone conversions
		sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + renderTimeZone(dateTimezone) + "'");
		sb.append(')');
		sb.append(')');
	}
	
	/**
	 * A Java ID such as GMT+02:00 becomes -02:00, and GMT-05:00 becomes +05:00. Region names, and
	 * a bare GMT, are returned unchanged.
	 */
	@Override
	public String renderTimeZone(TimeZone dateTimeZone) {
		//sign of GMT offsets is inverted
		String timeZone = dateTimeZone.getID();
		if (timeZone.startsWith("GMT+")){
			return "-" + timeZone.substring(4);
		} else if (timeZone.startsWith("GMT-")){
			return "+" + timeZone.substring(4);
		} else {
			return timeZone;
		}
	}

	/**
	 * The lock type must not be null. SKIP LOCKED is only written together with FOR UPDATE.
	 */
	private void renderForUpdate(QueryStringBuilder sb, GetRequest.LockType lockType) {
		if (lockType.lockForUpdate()) {
			sb.append(" FOR UPDATE");
			if (lockType.skipsLocksIfPossible())
				sb.append(" SKIP LOCKED");
		}
	}


}
