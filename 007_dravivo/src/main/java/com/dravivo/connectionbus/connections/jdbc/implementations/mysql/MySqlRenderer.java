/*
 * Renders OQL select queries as MySQL SQL text into a QueryStringBuilder, adding MySQL rules on
 * top of OqlRenderer: backtick identifier quoting, "LIMIT offset, count", FOR UPDATE, CAST targets
 * and CHAR_LENGTH. A plain query goes through renderCleanQuery (SELECT through HAVING), then ORDER
 * BY, LIMIT and the lock clause. In a union, each part is that same query in parentheses, and the
 * main part adds only ORDER BY and LIMIT. Date-part and date-difference functions read columns
 * through renderDateAsDateWithTimeZone, which adds CONVERT_TZ only when the static hasTimeZoneInfo
 * flag is on; that flag is shared by every instance and set through setHasTimeZoneInfo.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql;

import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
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
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class MySqlRenderer extends OqlRenderer {

	/**
	 * Time zone IDs treated as UTC; a zone whose getID() is in this set gets no CONVERT_TZ,
	 * because the stored values are already UTC.
	 */
	private static final Set<String> UTC_TIME_ZONE_IDS = new HashSet<String>(
			Arrays.asList("UTC", "Etc/UTC", "GMT", "Etc/GMT", "Zulu"));

    /*
     * This static switch is turned on once the MySQL time zone information 
     * is known to be available. 
     */
	private static boolean hasTimeZoneInfo = false;
	
	/**
	 * Supplies the sequence table and column names that the "nextvalue" function writes into its
	 * UPDATE statement.
	 */
	private MappingConstants mappingConstants;
	
	public MySqlRenderer(Mapper mapper) {
		// Backtick is both the opening and the closing identifier quote, as MySQL expects.
		super('`', '`', mapper);
		mappingConstants = new MappingConstants(mapper);
	}

	@Override
	public void renderNonUnionQuery(QueryStringBuilder builder, SelectQuery query) throws InvalidQueryException {
		// Clause order matters: ORDER BY, then LIMIT, then FOR UPDATE, which MySQL accepts only at
		// the end of the select.
		renderCleanQuery(query, builder);
        renderOrderBy(builder, query.getOrderByTerms());
        renderOrderByTerms(builder, query.getOrderByTerms());
		renderLimitClause(builder, query);
		renderForUpdate(builder, query.getLockType());
	}

	/**
	 * Emits MySQL's "LIMIT offset, count" form, for example offset 20 and limit 10 give " LIMIT
	 * 20, 10". MySQL has no offset without a count, so offset 5 with limit 0 gives " LIMIT 5, "
	 * followed by Long.MAX_VALUE. If neither value is positive, nothing is emitted.
	 */
	private void renderLimitClause(QueryStringBuilder builder, SelectQuery query) {
		if (query.getLimit()>0 || query.getOffset()>0) {
			builder.append(" LIMIT ");
			if (query.getOffset()>0) {
				super.renderExpression(builder, ValueUnknown.getInstanceWithValue(query.getOffset()));
				builder.append(", ");
			}
			if (query.getLimit()>0) {
				super.renderExpression(builder, ValueUnknown.getInstanceWithValue(query.getLimit()));
			} else {
				super.renderExpression(builder, ValueUnknown.getInstanceWithValue(Long.MAX_VALUE));
			}
		}
	}

	private void renderCleanQuery(SelectQuery query, QueryStringBuilder builder) throws InvalidQueryException {
        
        renderSelect(builder, query.isDistinct());
        
       	SelectColumns selectColumns = query.getSelectColumns();
        // With DISTINCT, each ORDER BY field missing from the select list is appended to it. The
        // list is copied on the first missing field so the query's own SelectColumns is left
        // unchanged. Because selectColumns then points at the copy, a field named by two order
        // terms is added only once.
        if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
        	
        	// make sure that all the words in the order by term are present in the select terms
        	
    		OrderByTerms orderByTerms = query.getOrderByTerms();
    		if (orderByTerms != null && orderByTerms.size() > 0) {
    			
    			SelectColumns columns = null;
    			
    			for (OrderByTerm term : query.getOrderByTerms()) {
    				SelectColumn field = term.getField();
    				
    				if (!selectColumns.contains(field)) {
    					if (columns==null) {
    						columns = new SelectColumns();
    						for (int i=0; i<selectColumns.size(); i++)
    							columns.addColumns(selectColumns.get(i));
    						selectColumns = columns;
    					}
    					columns.addColumns(field);
    				}
    			}
    		}
        }
        // The columns rendered here may be the extended copy rather than query.getSelectColumns().
        renderSelectColumns(builder, selectColumns, true);
        renderFromClause(builder, query.getFrom());
        renderJoinClause(builder, query.getJoin());
        renderWhere(builder, query.getWhere());
        renderWhereClause(builder, query.getWhere());
        renderGroupBy(builder, query.getGroupColumns());
        renderGroupByTerms(builder, query.getGroupColumns());
        // HAVING conditions are rendered by the same clause renderer as WHERE.
        renderHaving(builder, query.getHaving());
        renderWhereClause(builder, query.getHaving());
	}

	@Override
	public void renderUnionMainPart(QueryStringBuilder builder, SelectQuery query) throws InvalidQueryException {
		// The ORDER BY and LIMIT here apply to the whole union result; no FOR UPDATE is added at
		// this level.
		renderOrderBy(builder, query.getOrderByTerms());
		renderOrderByTerms(builder, query.getOrderByTerms());
		renderLimitClause(builder, query);
	}

	@Override
	public void renderUnionQueryPart(QueryStringBuilder builder, SelectQuery query) throws InvalidQueryException {
		// Wrap select query part in parenthesis
		builder.append('(');
		// The parentheses keep each part's own ORDER BY, LIMIT and FOR UPDATE bound to that part
		// instead of to the union.
		renderNonUnionQuery(builder, query);
		builder.append(')');
	}
	
    /**
     * The "nextvalue" extended function replaces the whole query with an update of the sequence
     * followed by a select of the new value.
     * @param function the extended function to render
     */
    @Override 
    protected void renderExtendedFunction(QueryStringBuilder builder, ExtendedFunction function) throws InvalidQueryException {
    	
    	// builder.clear() discards everything rendered so far, so the whole query becomes two
    	// statements: an UPDATE that increments the sequence row's current value and a SELECT that
    	// returns it. last_insert_id(expr) stores the new value for the connection, and the
    	// following SELECT last_insert_id() reads it back.
    	if ("nextvalue".equals(function.getFunctionName())) {
			builder.clear();
			builder.append(String.format("UPDATE `%s`",
					mappingConstants.getSequence()));
			// %1$s reuses the single argument, so the current-value column appears on both sides
			// of the assignment.
			builder.append(String.format(" SET `%s` = last_insert_id(`%1$s` + 1)",
					mappingConstants.getSequenceCurrentValue()));
			builder.append(String.format(" WHERE `%s` = ",
					mappingConstants.getSequenceName()));
			// Only the first select column is read, and it must be a ValueString naming the
			// sequence row; any other type fails the cast.
			renderExpression(builder, (ValueString) function.getSelectColumnsIterator().next());
			builder.append(";");
			builder.append(" SELECT last_insert_id();");
			// Records result-set position 1 on the builder, the index given for the value produced
			// by the two statements.
			builder.setResultSetPosition(1);
    	} else {
    		super.renderExtendedFunction(builder, function);
    	}
    }

	@Override
	protected void renderDatePartFunction(QueryStringBuilder builder, DatePartType type, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
		// Most parts use EXTRACT; DAYOFYEAR, WEEK and WEEKDAY use the MySQL functions DAYOFYEAR,
		// WEEKOFYEAR and DAYOFWEEK. Every branch reads the column through the time-zone
		// conversion.
		switch (type) {  		
        case YEAR:
			builder.append("");
			appendDateExtractPart(builder, "YEAR", column, timeZone);
			break;		
		case QUARTER:
			appendDateExtractPart(builder, "QUARTER", column, timeZone);
			break;
		case MONTH:
			appendDateExtractPart(builder, "MONTH", column, timeZone);
			break;
		case DAYOFYEAR:
			builder.append("DAYOFYEAR(");
			renderDateAsDateWithTimeZone(builder, column, timeZone);
			builder.append(")");
			break;
		case DAY:
			appendDateExtractPart(builder, "DAY", column, timeZone);
			break;
		case WEEK:
			builder.append("WEEKOFYEAR(");
			renderDateAsDateWithTimeZone(builder, column, timeZone);
			builder.append(")");
			break;
		case WEEKDAY:
			builder.append("DAYOFWEEK(");
			renderDateAsDateWithTimeZone(builder, column, timeZone);
			builder.append(")");
			break;
		case HOUR:
			appendDateExtractPart(builder, "HOUR", column, timeZone);
			break;
		case MINUTE:
			appendDateExtractPart(builder, "MINUTE", column, timeZone);
			break;
		case SECOND:
			appendDateExtractPart(builder, "SECOND", column, timeZone);
			break;
		case MILLISECOND:
			// MySQL has no millisecond unit here, so microseconds are divided by 1000 and cast to
			// an integer, for example 123456 microseconds give 123.
			builder.append("CAST(");
			appendDateExtractPart(builder, "MICROSECOND", column, timeZone);
			builder.append(" / 1000 AS SIGNED)");
			break;
		default:
			throw new ConnectionBusRuntimeException("Unknown date part type " + type);
		}
	}

	private void appendDateExtractPart(QueryStringBuilder builder, String datePart, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
		builder.append("EXTRACT(");
		builder.append(datePart);
		builder.append(" FROM ");
		renderDateAsDateWithTimeZone(builder, column, timeZone);
		builder.append(')');
	}

	private void renderDateAsDateWithTimeZone(QueryStringBuilder builder, SelectColumn column, TimeZone timeZone) throws InvalidQueryException {
		// Conversion requires the flag to be on and the zone not to be a UTC alias. A zone of
		// "UTC" renders the bare column. A zone of Europe/Paris, with the flag on, renders
		// CONVERT_TZ(column, 'UTC', the rendered zone). MySQL returns NULL from CONVERT_TZ with
		// named zones when its time zone tables are not loaded, which is what the flag guards
		// against.
		boolean convertTimeZone = hasTimeZoneInfo && !(timeZone != null && UTC_TIME_ZONE_IDS.contains(timeZone.getID())); // Don't use time zone information if we don't have it available.
		if (convertTimeZone) {
			builder.append("CONVERT_TZ(");
		}
		renderExpression(builder, column); // The column is mapped without time zone info, such that we always deal with UTC. 
		if (convertTimeZone) {
			builder.append(", 'UTC', '");
			builder.append(renderTimeZone(timeZone));
			builder.append("')");
		}
	}
	
	@Override
	protected void renderDateDiffFunction(QueryStringBuilder builder, DatePartType type, SelectColumn column, SelectColumn otherColumn, TimeZone timeZone) throws InvalidQueryException {
		// DAYOFYEAR, DAY and WEEKDAY all count whole days, so they share the DAY unit.
		switch (type) {
		case YEAR:
			renderDateDiffFunction(builder, "YEAR", column, otherColumn, timeZone);
			break;
		case QUARTER:
			renderDateDiffFunction(builder, "QUARTER", column, otherColumn, timeZone);
			break;
		case DAYOFYEAR:
		case DAY:
		case WEEKDAY:
			renderDateDiffFunction(builder, "DAY", column, otherColumn, timeZone);
			break;
		case MONTH:
			renderDateDiffFunction(builder, "MONTH", column, otherColumn, timeZone);
			break;
		case WEEK:
			renderDateDiffFunction(builder, "WEEK", column, otherColumn, timeZone);
			break;
		case HOUR:
			renderDateDiffFunction(builder, "HOUR", column, otherColumn, timeZone);
			break;
		case MINUTE:
			renderDateDiffFunction(builder, "MINUTE", column, otherColumn, timeZone);
			break;
		case SECOND:
			renderDateDiffFunction(builder, "SECOND", column, otherColumn, timeZone);
			break;
		case MILLISECOND:
			builder.append("CAST(");
			renderDateDiffFunction(builder, "MICROSECOND", column, otherColumn, timeZone);
			builder.append(" / 1000 AS SIGNED)");
			break;
		default:
			throw new ConnectionBusRuntimeException("Unknown date part type " + type); 
		}
	}

	/**
	 * TIMESTAMPDIFF(unit, a, b) yields b minus a in whole units, so the result is otherColumn
	 * minus column. Both sides are converted with the same zone.
	 */
	private void renderDateDiffFunction(QueryStringBuilder builder, String datePart, SelectColumn column, SelectColumn otherColumn, TimeZone timeZone) {
		builder.append("TIMESTAMPDIFF(").append(datePart).append(", ");
		renderDateAsDateWithTimeZone(builder, column, timeZone);
		builder.append(", ");
		renderDateAsDateWithTimeZone(builder, otherColumn, timeZone);
		builder.append(')');
	}

	@Override
	protected void renderCastDataType(QueryStringBuilder builder, DataType type, Integer length, Integer precision, Integer scale) {
		// MySQL CAST accepts SIGNED, CHAR, DECIMAL and DATETIME as targets, so booleans and
		// integer types become SIGNED and FLOAT becomes DECIMAL. A STRING with length 20 renders
		// CHAR(20); a null length renders plain CHAR.
		switch (type) {
		case BOOLEAN:
			builder.append("SIGNED");
			break;
		case DATETIME:
			super.renderCastDataType(builder, type, length, precision, scale);
			break;
		case DECIMAL:
		case FLOAT:
			super.renderCastDataType(builder, DataType.DECIMAL, length, precision, scale);
			break;
		case INTEGER:
		case LONG:
			builder.append("SIGNED");
			break;
		case STRING:
			builder.append("CHAR");
			if (length != null) {
				builder.append("(" + length + ")");
			}
			break;
		default:
			throw new ConnectionBusRuntimeException("Unknown primitive type " + type);
		}
	}

	@Override
	protected void renderLengthFunctionName(QueryStringBuilder builder) {
		// CHAR_LENGTH counts characters, whereas MySQL's LENGTH counts bytes and differs for
		// multibyte text.
		builder.append("CHAR_LENGTH");
	}

	@Override
	protected void renderExpression(QueryStringBuilder builder, ValueBoolean valueBoolean) {
		// Booleans are written as the literals TRUE and FALSE rather than through the generic
		// value rendering.
		builder.append(valueBoolean.getValue() ? "TRUE" : "FALSE");		
	}

	/**
	 * Renders the escape that is used. This renderer returns the
	 * empty string.
	 */
	@Override
	public String renderEscape() {
		return "";
	}
	
	private void renderForUpdate(QueryStringBuilder builder, GetRequest.LockType lockType) {
		// Called only from renderNonUnionQuery, after LIMIT; lockType must not be null.
		if (lockType.lockForUpdate()) {
			builder.append(" FOR UPDATE");
		}
	}
	
	/**
	 * Static, so the value applies to every MySqlRenderer from the next date function rendered on;
	 * it must be set before rendering for CONVERT_TZ to appear.
	 */
	public static void setHasTimeZoneInfo(boolean hasTimeZoneInfo) {		
		MySqlRenderer.hasTimeZoneInfo = hasTimeZoneInfo;
	}
}
