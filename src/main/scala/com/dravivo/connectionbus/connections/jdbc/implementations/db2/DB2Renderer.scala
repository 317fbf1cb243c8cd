package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.rendering.{OqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql._

import java.util.TimeZone

/**
 * OQL renderer for DB2 (11.1 or later). Booleans are stored as SMALLINT, LIKE is case-sensitive
 * (so the upper-case workaround is used), and date parts are taken in the requested time zone
 * through the function that DB2DdlRenderer creates.
 */
class DB2Renderer(mapper: Mapper) extends OqlRenderer('"', '"', mapper) {

  useILikeWorkaround = true

  override def renderNonUnionQuery(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    renderSelect(sb, query.isDistinct)
    renderSelectColumns(sb, query.getSelectColumns, true)
    // DB2 needs a FROM clause; a query without one selects from the one-row catalog table.
    if (query.getFrom == null) {
      renderFrom(sb)
      sb.append("SYSIBM.SYSDUMMY1")
    } else renderFromClause(sb, query.getFrom)
    renderJoinClause(sb, query.getJoin)
    renderWhere(sb, query.getWhere)
    renderWhereClause(sb, query.getWhere)
    renderGroupBy(sb, query.getGroupColumns)
    renderGroupByTerms(sb, query.getGroupColumns)
    renderHaving(sb, query.getHaving)
    renderWhereClause(sb, query.getHaving)
    renderOrderBy(sb, query.getOrderByTerms)
    renderOrderByTerms(sb, query.getOrderByTerms)
    renderOffsetAndFetch(sb, query)
    renderForUpdate(sb, query.getLockType)
  }

  override def renderUnionMainPart(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    renderOrderBy(sb, query.getOrderByTerms)
    renderOrderByTerms(sb, query.getOrderByTerms)
    renderOffsetAndFetch(sb, query)
  }

  override def renderUnionQueryPart(sb: QueryStringBuilder, query: SelectQuery): Unit =
    renderNonUnionQuery(sb, query)

  /**
   * Zero or negative values leave the clause out; the numbers are passed as parameters.
   */
  private def renderOffsetAndFetch(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    if (query.getOffset > 0) {
      sb.append(" OFFSET ")
      renderExpression(sb, ValueUnknown.getInstanceWithValue(query.getOffset))
      sb.append(" ROWS")
    }
    if (query.getLimit > 0) {
      sb.append(" FETCH FIRST ")
      renderExpression(sb, ValueUnknown.getInstanceWithValue(query.getLimit))
      sb.append(" ROWS ONLY")
    }
  }

  /**
   * DB2 refuses FOR UPDATE on ordered or joined results, so the row locks are taken with the
   * isolation clause instead, which works for every select.
   */
  private def renderForUpdate(sb: QueryStringBuilder, lockType: GetRequest.LockType): Unit =
    if (lockType != null && lockType.lockForUpdate) {
      sb.append(" WITH RS USE AND KEEP UPDATE LOCKS")
      if (lockType.skipsLocksIfPossible) sb.append(" SKIP LOCKED DATA")
    }

  override protected def renderExpression(sb: QueryStringBuilder, expr: ValueBoolean): Unit =
    sb.append(if (expr.getValue) "1" else "0")

  override protected def renderExtendedFunction(sb: QueryStringBuilder, function: ExtendedFunction): Unit =
    if ("nextvalue" == function.getFunctionName) {
      sb.append("NEXT VALUE FOR ")
      renderIdentifier(sb, function.getSelectColumnsIterator.next().asInstanceOf[ValueString].getValue)
    } else {
      super.renderExtendedFunction(sb, function)
    }

  override protected def renderDatePartFunction(sb: QueryStringBuilder, datePartType: DatePartType, date: SelectColumn,
                                                timeZone: TimeZone): Unit = {
    def part(function: String): Unit = {
      sb.append(function).append('(')
      renderLocalTimestamp(sb, date, timeZone)
      sb.append(')')
    }

    datePartType match {
      case DatePartType.YEAR => part("YEAR")
      case DatePartType.QUARTER => part("QUARTER")
      case DatePartType.MONTH => part("MONTH")
      case DatePartType.DAYOFYEAR => part("DAYOFYEAR")
      case DatePartType.DAY => part("DAY")
      case DatePartType.WEEK => part("WEEK")
      // DAYOFWEEK runs from 1 (Sunday) to 7.
      case DatePartType.WEEKDAY => part("DAYOFWEEK")
      case DatePartType.HOUR => part("HOUR")
      case DatePartType.MINUTE => part("MINUTE")
      case DatePartType.SECOND => part("SECOND")
      case DatePartType.MILLISECOND =>
        sb.append('(')
        part("MICROSECOND")
        sb.append(" / 1000)")
      case _ => throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType)
    }
  }

  /**
   * The difference from date1 to date2 in whole units, counted on the local calendar of the time
   * zone: a month difference counts month boundaries, a day difference day boundaries. BIGINT
   * keeps the second and millisecond arithmetic from overflowing.
   */
  override protected def renderDateDiffFunction(sb: QueryStringBuilder, datePartType: DatePartType, date1: SelectColumn,
                                                date2: SelectColumn, timeZone: TimeZone): Unit = {
    def difference(function: String): Unit = {
      sb.append("(BIGINT(").append(function).append('(')
      renderLocalTimestamp(sb, date2, timeZone)
      sb.append(")) - BIGINT(").append(function).append('(')
      renderLocalTimestamp(sb, date1, timeZone)
      sb.append(")))")
    }

    def scaled(larger: DatePartType, factor: Int, part: String): Unit = {
      sb.append('(')
      renderDateDiffFunction(sb, larger, date1, date2, timeZone)
      sb.append(s" * $factor + ")
      difference(part)
      sb.append(')')
    }

    datePartType match {
      case DatePartType.YEAR => difference("YEAR")
      case DatePartType.QUARTER => scaled(DatePartType.YEAR, 4, "QUARTER")
      case DatePartType.MONTH => scaled(DatePartType.YEAR, 12, "MONTH")
      case DatePartType.DAYOFYEAR | DatePartType.DAY | DatePartType.WEEKDAY => difference("DAYS")
      // Whole weeks of elapsed time, so 13 days give 1.
      case DatePartType.WEEK =>
        sb.append('(')
        renderDateDiffFunction(sb, DatePartType.SECOND, date1, date2, timeZone)
        sb.append(" / 604800)")
      case DatePartType.HOUR => scaled(DatePartType.DAY, 24, "HOUR")
      case DatePartType.MINUTE => scaled(DatePartType.HOUR, 60, "MINUTE")
      case DatePartType.SECOND => scaled(DatePartType.DAY, 86400, "MIDNIGHT_SECONDS")
      case DatePartType.MILLISECOND =>
        sb.append('(')
        renderDateDiffFunction(sb, DatePartType.SECOND, date1, date2, timeZone)
        sb.append(" * 1000 + (")
        difference("MICROSECOND")
        sb.append(" / 1000))")
      case _ => throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType)
    }
  }

  /**
   * Stored timestamps are UTC. With a time zone they are shifted by the conversion function; the
   * zone id is passed as a parameter.
   */
  private def renderLocalTimestamp(sb: QueryStringBuilder, date: SelectColumn, timeZone: TimeZone): Unit = {
    sb.append("TIMESTAMP(")
    if (timeZone == null) {
      renderExpression(sb, date)
    } else {
      sb.append(DB2DdlRenderer.ToLocalDateTimeFunctionName).append('(')
      renderExpression(sb, date)
      sb.append(", CAST(")
      renderExpression(sb, ValueUnknown.getInstanceWithValue(renderTimeZone(timeZone)))
      sb.append(" AS NVARCHAR(50)))")
    }
    sb.append(')')
  }
}
