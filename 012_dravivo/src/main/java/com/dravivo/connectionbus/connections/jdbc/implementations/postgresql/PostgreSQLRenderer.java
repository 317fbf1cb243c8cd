/*
 * Translates OQL select queries into PostgreSQL SQL text by overriding the hooks of the shared OQL
 * renderer where PostgreSQL syntax differs. Every method appends to one QueryStringBuilder in call
 * order, so the order of calls is the order of the SQL. A non-union query is built as select list,
 * FROM, joins, WHERE, GROUP BY, HAVING, then ORDER BY, LIMIT and OFFSET; each union part wraps
 * that in parentheses, and the union main part adds ordering and paging for the combined result.
 * Where terms get case-insensitive LIKE, text casts and a range rewrite for some prefix patterns.
 * Date functions are evaluated in the session time zone and cast to integer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OQLRenderer;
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
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PostgreSQLRenderer extends OQLRenderer
{
	/**
	 * Both quote characters handed to the base are the double quote, which PostgreSQL uses to
	 * delimit identifiers.
	 */
	public PostgreSQLRenderer(Mapper mapper)
	{
		super('\"', '\"', mapper);
	}

	@Override
	protected boolean getUpperCaseIdentifiers()
	{
		return false;
	}

	@Override
	public void renderNonUnionQuery(IContext context, QueryStringBuilder sb, SelectQuery query)
	throws InvalidQueryException
	{
		// The clean query has no ordering or paging; those are added here so union parts reuse the
		// same sequence. LIMIT and OFFSET are emitted only for values above zero, so zero means no
		// limit or no offset.
		renderCleanQuery(query, sb, context);
		renderOrderBy(sb, query.getOrderByTerms());
		renderOrderByTerms(context, sb, query.getOrderByTerms());

		if (query.getLimit() > 0)
			sb.append(" LIMIT " + query.getLimit());
		if (query.getOffset() > 0)
			sb.append(" OFFSET " + query.getOffset());
	}

	private void renderCleanQuery(SelectQuery query, QueryStringBuilder sb, IContext context)
	throws InvalidQueryException
	{
		// The select list is rendered before FROM so any extra DISTINCT columns can be appended to
		// it with a comma.
		renderSelect(sb, query.isDistinct());
		renderSelectColumns(context, sb, query.getSelectColumns(), true);

		// With DISTINCT, order by columns that are not selected are added to the select list
		if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0)
		{
			OrderByTerms oteCol = query.getOrderByTerms();
			if (oteCol != null && oteCol.size() > 0)
			{
				SelectColumns sc = null;
				SelectColumns selectC = query.getSelectColumns();
				// Each order-by field missing from the select list is collected once into a new
				// SelectColumns, which is rendered after the existing columns. A field already
				// selected is skipped, so a DISTINCT query with all ordered fields selected adds
				// nothing.
				for (OrderByTerm t : query.getOrderByTerms())
				{
					SelectColumn sCol = t.getField();
					if (!selectC.contains(sCol))
					{
						if (sc == null)
							sc = new SelectColumns();
						sc.addColumns(sCol);
					}
				}
				if (sc != null)
				{
					renderComa(sb);
					renderSelectColumns(context, sb, sc, true);
				}
			}
		}

		renderFromClause(context, sb, query.getFrom());
		renderJoinClause(context, sb, query.getJoin());
		renderWhere(sb, query.getWhere());
		// Each clause is rendered as a pair: a keyword helper first, then the terms. The HAVING
		// terms reuse the WHERE term renderer.
		renderWhereClause(context, sb, query.getWhere());

		renderGroupBy(sb, query.getGroupColumns());
		renderGroupByTerms(context, sb, query.getGroupColumns());

		renderHaving(sb, query.getHaving());
		renderWhereClause(context, sb, query.getHaving());
	}

	@Override
	protected void renderOperator(QueryStringBuilder sb, WhereTerm.WhereTermOperatorType t)
	{
		switch (t)
		{
			// ILIKE matches case-insensitively in PostgreSQL, so every OQL LIKE ignores case here.
			case LIKE:
				sb.append("ILIKE");
				break;
			default:
				super.renderOperator(sb, t);
		}
	}

	@Override
	protected void renderExpression(IContext context, QueryStringBuilder sb, AggregateExpr ae) throws InvalidQueryException
	{
		// Only MIN and MAX over a Boolean expression are rewritten. For example, MAX(DISTINCT
		// flag) becomes CAST(MAX(DISTINCT CAST(flag AS int)) AS bool), with the type names
		// supplied by renderCastDataType. Every other aggregate goes to the base renderer.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(ae.getExpr().getPrimitiveType()) &&
		  (AggregateFunction.MIN.equals(ae.getAggregateFunction()) ||
		   AggregateFunction.MAX.equals(ae.getAggregateFunction())))
		{
			// Postgres does not support MIN(bool) or MAX(bool), so we need to temporarily cast to integer and back again
			sb.append("CAST(");
			sb.append(ae.getAggregateFunction().toString());
			sb.append('(');
			if (ae.mustDistinctAggregate())
				sb.append("DISTINCT ");
			sb.append("CAST(");
			renderExpression(context, sb, ae.getExpr());
			sb.append(" AS ");
			renderCastDataType(sb, DataType.INTEGER);
			sb.append(")) AS ");
			renderCastDataType(sb, DataType.BOOLEAN);
			sb.append(')');
		}
		else
		{
			super.renderExpression(context, sb, ae);
		}
	}

	@Override
	protected void internalRenderWhereTerm(IContext context, QueryStringBuilder sb, WhereTerm wt)
	throws InvalidQueryException
	{
		// Rewrite LIKE 'test%' as >= 'test' AND < 'tesu'
		if (WhereTerm.WhereTermOperatorType.LIKE.equals(wt.getWhereTermOperatorType()) &&
			wt.getLeftElementField() instanceof SelectorLocation &&
			IMetaPrimitive.PrimitiveType.String.equals(wt.getLeftElementField().getPrimitiveType()) &&
			wt.getRightElementField() instanceof Value &&
			IMetaPrimitive.PrimitiveType.String.equals(wt.getRightElementField().getPrimitiveType()))
		{
			String likeString = null;

			if (wt.getRightElementField() instanceof ValueString)
				likeString = ((ValueString) wt.getRightElementField()).getValue();
			else if (wt.getRightElementField() instanceof ValueUnknown) 
				likeString = (String) ((ValueUnknown) wt.getRightElementField()).getParameterValue();

			if (StringUtils.isNotBlank(likeString) && likeString.length() > 1 &&
				likeString.indexOf('%') == likeString.length() - 1 && likeString.indexOf('?') == -1 &&
				likeString.indexOf('_') == -1)
			{
				// The range rewrite relies on lower-casing the pattern: after lowering, "TEST%"
				// gives >= 'test' AND < 'tesu'. Only one trailing '%' qualifies (its first index
				// is the last position), with no '?' or '_' and at least one character before it.
				String lowerLike = likeString.toLowerCase(Locale.ENGLISH);
				String lowerBound = lowerLike.substring(0, lowerLike.length() - 1);
		
				char lastChar = lowerBound.charAt(lowerBound.length() - 1);
				// The upper bound increments the last character, so only letters and digits
				// qualify, and 'z' and '9' are excluded. For "Ab%", lowerBound is "ab" and
				// upperBound is "ac", giving column >= 'ab' AND column < 'ac'. Patterns that fail
				// this check fall through to normal ILIKE rendering.
				if (Character.isLetterOrDigit(lastChar) && lastChar != 'z' && lastChar != '9')
				{
					String upperBound = lowerBound.substring(0, lowerBound.length() - 1);
					upperBound += String.valueOf((char) (lastChar + 1));
		
					WhereClause wc = new WhereClause();
					// Both bounds are passed as ValueUnknown parameters, not inlined as literals,
					// and share the original left field.
					WhereTerm lowerTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL, wt.getLeftElementField(), ValueUnknown.getInstanceWithValue(lowerBound));
					WhereTerm upperTerm =  new WhereTerm(WhereTerm.WhereTermOperatorType.LESS, wt.getLeftElementField(), ValueUnknown.getInstanceWithValue(upperBound));
					wc.addItem(lowerTerm);
					wc.addItem(upperTerm);
		
					// A denied term puts NOT before the whole parenthesised range, so both
					// comparisons are negated together.
					if (wt.mustDeny())
						sb.append("NOT ");
		
					sb.append('(');
					renderWhereClause(context, sb, wc);
					sb.append(')');
					return;
				}
			}
		}

		super.internalRenderWhereTerm(context, sb, wt);
	}

	@Override
	protected boolean renderWhereTermLeftExpression(IContext context, QueryStringBuilder sb, WhereTerm wt)
	throws InvalidQueryException
	{
		// The base renders the left side first; the cast is appended after it. The bracket flag is
		// passed back unchanged.
		boolean renderedBrackets = super.renderWhereTermLeftExpression(context, sb, wt);

		if (WhereTerm.WhereTermOperatorType.LIKE.equals(wt.getWhereTermOperatorType()) &&
			wt.getLeftElementField() instanceof SelectorLocation)
		{
			SelectorLocation sl = (SelectorLocation) wt.getLeftElementField(); 
			IMetaPrimitive mp = sl.getMetaPrimitive();
			// An attribute without meta primitive information gets no cast.
			if (mp != null && IMetaPrimitive.PrimitiveType.String != mp.getType())
			{
				// Cast non-string attributes to text so they can be used with LIKE
				sb.append("::text");
			}
		}

		return renderedBrackets;
	}

	@Override
	public void renderUnionMainPart(IContext context, QueryStringBuilder sb, SelectQuery unionQuery)
			throws InvalidQueryException
	{
		renderOrderBy(sb, unionQuery.getOrderByTerms());
		renderOrderByTerms(context, sb, unionQuery.getOrderByTerms());

		// Ordering and paging here apply to the result of the whole union, after every
		// parenthesised part. Values of zero or less are omitted.
		if (unionQuery.getOffset() > 0)
			sb.append(" OFFSET " + unionQuery.getOffset());
		if (unionQuery.getLimit() > 0)
			sb.append(" LIMIT " + unionQuery.getLimit());
	}

	@Override
	public void renderUnionQueryPart(IContext context, QueryStringBuilder sb, SelectQuery subQuery)
			throws InvalidQueryException
	{
		// The parentheses keep each part's own ORDER BY, LIMIT and OFFSET bound to that part.
		sb.append('(');
		renderNonUnionQuery(context, sb, subQuery);
		sb.append(')');
	}

	@Override
	protected void renderExtendedFunction(IContext context, QueryStringBuilder sb, ExtendedFunction ef)
	throws InvalidQueryException
	{
		// The function name is changed on the ExtendedFunction object itself, so later renders of
		// the same object already see "nextval".
		if ("nextvalue".equals(ef.getFunctionName()))
			ef.setFunctionName("nextval");
		super.renderExtendedFunction(context, sb, ef);
	}

	@Override
	protected void renderRoundFunction(IContext context, QueryStringBuilder sb, ExtendedFunction ef)
		throws InvalidQueryException
	{
		sb.append("ROUND(");

		SelectColumn col1 = null;
		SelectColumn col2 = null;
		int count = 0;
		// Non-SelectColumn arguments are ignored. The first SelectColumn is the value to round,
		// and each later one is assigned to col2, so the last one becomes the precision.
		for (Object o : ef)
		{
			if (o instanceof SelectColumn)
			{
				if (count++ == 0)
					col1 = (SelectColumn)o;
				else
					col2 = (SelectColumn)o;
			}
		}

		renderExpression(context, sb, col1);
		// The value is cast to numeric because PostgreSQL's two-argument ROUND accepts numeric,
		// not double precision.
		sb.append("::numeric, ");

		renderExpression(context, sb, col2);

		sb.append(')');
	}

	@Override
	protected void renderDatePartFunction(IContext context, QueryStringBuilder sb, DatePartType datePartType, SelectColumn column)
		throws InvalidQueryException
	{
		// The whole part expression is parenthesised and cast to integer, so fractional EXTRACT
		// results become whole numbers. A part type without a case renders as "()::integer".
		sb.append('(');
		switch (datePartType)
		{
			case YEAR:
				appendDateExtractPart(sb, "YEAR", column, context);
				break;
			case QUARTER:
				appendDateExtractPart(sb, "QUARTER", column, context);
				break;
			case MONTH:
				appendDateExtractPart(sb, "MONTH", column, context);
				break;
			case DAYOFYEAR:
				appendDateExtractPart(sb, "DOY", column, context);
				break;
			case DAY:
				appendDateExtractPart(sb, "DAY", column, context);
				break;
			case WEEK:
				appendDateExtractPart(sb, "WEEK", column, context);
				break;
			case WEEKDAY:
				appendDateExtractPart(sb, "DOW", column, context); // 0 = Sunday
				sb.append(" + 1"); // So make 1 = Sunday
				break;
			case HOUR:
				appendDateExtractPart(sb, "HOUR", column, context);
				break;
			case MINUTE:
				appendDateExtractPart(sb, "MINUTE", column, context);
				break;
			case SECOND:
				// EXTRACT SECOND includes the fraction, so floor keeps whole seconds: 12.345 gives
				// 12.
				sb.append("floor(");
				appendDateExtractPart(sb, "SECOND", column, context);
				sb.append(')');
				break;
			case MILLISECOND:
				// MILLISECONDS counts the seconds field times 1000 plus fractions. Subtracting the
				// whole seconds times 1000 leaves the milliseconds within the second: 12345 - 12 *
				// 1000 = 345.
				appendDateExtractPart(sb, "MILLISECONDS", column, context);
				sb.append(" - (");
				sb.append("floor(");
				appendDateExtractPart(sb, "SECOND", column, context);
				sb.append(')');
				sb.append(" * 1000)");
				break;
			default:
				break;
		}
		sb.append(")::integer");
	}

	private void appendDateExtractPart(QueryStringBuilder sb, String extractExpr, SelectColumn column, IContext context)
		throws InvalidQueryException
	{
		// The session time zone ID is inserted into the SQL as a quoted literal on every call.
		String postgresTimeZone = TimeZoneUtil.getSessionTimeZone(context).getID();

		sb.append("EXTRACT(");
		sb.append(extractExpr);
		sb.append(" FROM ");
		renderExpression(context, sb, column); // Get DateTime column in UTC
		// Attribute selectors are rendered as-is; any other expression is first cast to a
		// timestamp without time zone, so the two AT TIME ZONE steps first read it as UTC and then
		// convert it to local time.
		if (!(column instanceof SelectorLocation)) // If SelectColumn is an expression or function,
		{
			sb.append("::timestamp"); // cast to 'timestamp without timezone', essential for next statement.
		}
		sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + postgresTimeZone + "'"); // interpret timestamp as UTC, then adapt output to the session timezone
		sb.append(')');
	}

	@Override
	protected void renderDateDiffFunction(IContext context, QueryStringBuilder sb, DatePartType datePartType, SelectColumn startColumn, SelectColumn endColumn)
	throws InvalidQueryException
	{
		boolean appendDatePart = true;

		// The result is a difference of whole periods plus a difference of part values,
		// parenthesised and cast to integer. For YEAR only the part difference applies: end year
		// minus start year.
		sb.append('(');
		switch (datePartType)
		{
			case YEAR:
				// Skip, default of appendDatePart also applies to YEAR
				break;
			case QUARTER:
				// Is always trivially derived from YEAR and QUARTER
				sb.append('(');
				renderDateDiffFunction(context, sb, DatePartType.YEAR, startColumn, endColumn);
				sb.append(')');
				sb.append(" * 4");
				sb.append(" + ");
				break;
			case MONTH:
				// Is always trivially derived from YEAR
				sb.append('(');
				renderDateDiffFunction(context, sb, DatePartType.YEAR, startColumn, endColumn);
				sb.append(')');
				sb.append(" * 12");
				sb.append(" + ");
				break;
			case DAYOFYEAR:
			case DAY:
			case WEEKDAY:
				// Correct for varying month lengths by first taking difference in whole months, then day difference within month
				renderEpochInterval(sb, DatePartType.MONTH, startColumn, endColumn, context);
				sb.append(" / (3600 * 24)");
				sb.append(" + ");
				renderDatePartFunction(context, sb, DatePartType.DAY, endColumn);
				sb.append(" - ");
				renderDatePartFunction(context, sb, DatePartType.DAY, startColumn);
				appendDatePart = false;
				break;
			case WEEK:
				// First take difference in whole years, then week difference within year
				renderEpochInterval(sb, DatePartType.YEAR, startColumn, endColumn, context);
				sb.append(" / (3600 * 24 * 7)");
				sb.append(" + ");
				break;
			case HOUR:
				// Correct for daylight saving time by first taking difference in whole days, then hour difference within day
				renderEpochInterval(sb, DatePartType.DAY, startColumn, endColumn, context);
				sb.append(" / 3600");
				sb.append(" + ");
				break;
			case MINUTE:
				// Correct for daylight saving time by first taking difference in whole hours, then minute difference within hour
				renderEpochInterval(sb, DatePartType.HOUR, startColumn, endColumn, context);
				sb.append(" / 60");
				sb.append(" + ");
				break;
			case SECOND:
				// Correct for daylight saving time by first taking difference in whole minutes, then second difference within minute
				renderEpochInterval(sb, DatePartType.MINUTE, startColumn, endColumn, context);
				// The seconds between the two minute starts are already in seconds, so no divisor
				// is needed.
				sb.append(" + ");
				break;
			case MILLISECOND:
				// Is always trivially derived from SECOND
				sb.append('(');
				// The recursion yields the whole-second difference, which is scaled to
				// milliseconds; the millisecond part difference is then added after it.
				renderDateDiffFunction(context, sb, DatePartType.SECOND, startColumn, endColumn);
				sb.append(')');
				sb.append(" * 1000");
				sb.append(" + ");
				break;
			default:
				break;
		}
		// This skips only the day-based cases, which already appended their day difference.
		if (appendDatePart)
		{
			renderDatePartFunction(context, sb, datePartType, endColumn);
			sb.append(" - ");
			renderDatePartFunction(context, sb, datePartType, startColumn);
		}
		sb.append(")::integer");
	}

	private void renderEpochInterval(QueryStringBuilder sb, DatePartType datePartType, SelectColumn lower, SelectColumn upper, IContext context)
		throws InvalidQueryException
	{
		String postgresDatePart = null;

		// Only YEAR, MONTH, DAY, HOUR, MINUTE and SECOND map to a date_trunc unit; any other part
		// throws. Callers here use YEAR, MONTH, DAY, HOUR and MINUTE.
		switch (datePartType)
		{
			case YEAR: postgresDatePart = "year"; break;
			case MONTH: postgresDatePart = "month"; break;
			case DAY: postgresDatePart = "day"; break;
			case HOUR: postgresDatePart = "hour"; break;
			case MINUTE: postgresDatePart = "minute"; break;
			case SECOND: postgresDatePart = "second"; break;
			default:
				throw new ConnectionBusRuntimeException("Incorrect epoch interval type: " + datePartType);
		}

		// Both values are truncated to the unit in the session time zone, and the epoch of their
		// difference gives seconds. Note that upper is rendered first, so the result is positive
		// when upper is later.
		sb.append("EXTRACT(");
			sb.append("epoch");
			sb.append(" FROM ");

				String postgresTimeZone = TimeZoneUtil.getSessionTimeZone(context).getID();

				sb.append("date_trunc('").append(postgresDatePart).append("', ");
				renderExpression(context, sb, upper); // Get DateTime column in UTC
				sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + postgresTimeZone + "'"); // interpret timestamp as UTC, then adapt output to the session timezone
				sb.append(')');

				sb.append(" - ");

				sb.append("date_trunc('").append(postgresDatePart).append("', ");
				renderExpression(context, sb, lower); // Get DateTime column in UTC
				sb.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + postgresTimeZone + "'"); // interpret timestamp as UTC, then adapt output to the session timezone
				sb.append(')');

		sb.append(')');
	}

	@Override
	protected void renderExpression(QueryStringBuilder sb, ValueBoolean vb)
	{
		// PostgreSQL has native boolean literals, so the keywords are emitted directly.
		sb.append(vb.getValue() ? "TRUE" : "FALSE");
	}
}
