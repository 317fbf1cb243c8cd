package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.rendering.{OqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.logging.ILogNode

import java.util.TimeZone

/**
 * OQL renderer for SAP HANA. LIKE is case-sensitive there, so the upper-case workaround is used;
 * date parts are taken on the local calendar of the requested time zone (UTCTOLOCAL with the
 * platform time zone data, which knows the Java zone ids).
 */
class SapHanaDmlRenderer(mapper: Mapper, logger: ILogNode) extends OqlRenderer('"', '"', mapper) {

  useILikeWorkaround = true

  override def renderNonUnionQuery(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    renderSelect(sb, query.isDistinct)
    renderSelectColumns(sb, query.getSelectColumns, true)
    // A query without a FROM clause selects from the one-row DUMMY table.
    if (query.getFrom == null) {
      renderFrom(sb)
      sb.append("DUMMY")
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
    renderLimitAndOffset(sb, query)
    renderForUpdate(sb, query.getLockType)
  }

  override def renderUnionMainPart(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    renderOrderBy(sb, query.getOrderByTerms)
    renderOrderByTerms(sb, query.getOrderByTerms)
    renderLimitAndOffset(sb, query)
  }

  override def renderUnionQueryPart(sb: QueryStringBuilder, query: SelectQuery): Unit =
    renderNonUnionQuery(sb, query)

  /**
   * HANA only takes OFFSET after LIMIT, so an offset without a limit gets the largest limit.
   * Zero or negative values leave the clause out; the numbers are passed as parameters.
   */
  private def renderLimitAndOffset(sb: QueryStringBuilder, query: SelectQuery): Unit =
    if (query.getLimit > 0 || query.getOffset > 0) {
      sb.append(" LIMIT ")
      renderExpression(sb, ValueUnknown.getInstanceWithValue(if (query.getLimit > 0) query.getLimit else Int.MaxValue.toLong))
      if (query.getOffset > 0) {
        sb.append(" OFFSET ")
        renderExpression(sb, ValueUnknown.getInstanceWithValue(query.getOffset))
      }
    }

  private def renderForUpdate(sb: QueryStringBuilder, lockType: GetRequest.LockType): Unit =
    if (lockType != null && lockType.lockForUpdate) {
      sb.append(" FOR UPDATE")
      if (lockType.skipsLocksIfPossible) sb.append(" IGNORE LOCKED")
    }

  override protected def renderExpression(sb: QueryStringBuilder, expr: ValueBoolean): Unit =
    sb.append(if (expr.getValue) "TRUE" else "FALSE")

  override protected def renderExtendedFunction(sb: QueryStringBuilder, function: ExtendedFunction): Unit =
    if ("nextvalue" == function.getFunctionName) {
      renderIdentifier(sb, function.getSelectColumnsIterator.next().asInstanceOf[ValueString].getValue)
      sb.append(".NEXTVAL")
    } else {
      super.renderExtendedFunction(sb, function)
    }

  override protected def renderDatePartFunction(sb: QueryStringBuilder, datePartType: DatePartType, date: SelectColumn,
                                                timeZone: TimeZone): Unit = {
    sb.append("CAST(")
    renderDatePart(sb, datePartType, date, timeZone)
    sb.append(" AS INTEGER)")
  }

  private def renderDatePart(sb: QueryStringBuilder, datePartType: DatePartType, date: SelectColumn, timeZone: TimeZone): Unit = {
    def part(function: String): Unit = {
      sb.append(function).append('(')
      renderLocalTimestamp(sb, date, timeZone)
      sb.append(')')
    }

    datePartType match {
      case DatePartType.YEAR => part("YEAR")
      // QUARTER() gives text such as 2024-Q1, so the quarter is derived from the month.
      case DatePartType.QUARTER =>
        sb.append("FLOOR((")
        part("MONTH")
        sb.append(" + 2) / 3)")
      case DatePartType.MONTH => part("MONTH")
      case DatePartType.DAYOFYEAR => part("DAYOFYEAR")
      case DatePartType.DAY => part("DAYOFMONTH")
      case DatePartType.WEEK => part("WEEK")
      // WEEKDAY() runs from 0 (Monday) to 6; this gives 1 (Sunday) to 7.
      case DatePartType.WEEKDAY =>
        sb.append("MOD(")
        part("WEEKDAY")
        sb.append(" + 1, 7) + 1")
      case DatePartType.HOUR => part("HOUR")
      case DatePartType.MINUTE => part("MINUTE")
      // SECOND() has a fraction: the whole seconds and the milliseconds are taken apart.
      case DatePartType.SECOND =>
        sb.append("FLOOR(")
        part("SECOND")
        sb.append(')')
      case DatePartType.MILLISECOND =>
        sb.append("FLOOR((")
        part("SECOND")
        sb.append(" - FLOOR(")
        part("SECOND")
        sb.append(")) * 1000)")
      case _ => throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType)
    }
  }

  /**
   * The difference from date1 to date2 in whole units, counted on the local calendar of the time
   * zone: a month difference counts month boundaries, a day difference day boundaries.
   */
  override protected def renderDateDiffFunction(sb: QueryStringBuilder, datePartType: DatePartType, date1: SelectColumn,
                                                date2: SelectColumn, timeZone: TimeZone): Unit = {
    sb.append("CAST(")
    renderDateDiff(sb, datePartType, date1, date2, timeZone)
    sb.append(" AS BIGINT)")
  }

  private def renderDateDiff(sb: QueryStringBuilder, datePartType: DatePartType, date1: SelectColumn, date2: SelectColumn,
                             timeZone: TimeZone): Unit = {
    def difference(part: DatePartType): Unit = {
      sb.append('(')
      renderDatePart(sb, part, date2, timeZone)
      sb.append(" - ")
      renderDatePart(sb, part, date1, timeZone)
      sb.append(')')
    }

    def scaled(larger: DatePartType, factor: Int, part: DatePartType): Unit = {
      sb.append('(')
      renderDateDiff(sb, larger, date1, date2, timeZone)
      sb.append(s" * $factor + ")
      difference(part)
      sb.append(')')
    }

    datePartType match {
      case DatePartType.YEAR => difference(DatePartType.YEAR)
      case DatePartType.QUARTER => scaled(DatePartType.YEAR, 4, DatePartType.QUARTER)
      case DatePartType.MONTH => scaled(DatePartType.YEAR, 12, DatePartType.MONTH)
      // DAYS_BETWEEN ignores the time of day, so it counts day boundaries.
      case DatePartType.DAYOFYEAR | DatePartType.DAY | DatePartType.WEEKDAY =>
        sb.append("DAYS_BETWEEN(")
        renderLocalTimestamp(sb, date1, timeZone)
        sb.append(", ")
        renderLocalTimestamp(sb, date2, timeZone)
        sb.append(')')
      // Whole weeks of elapsed time, so 13 days give 1.
      case DatePartType.WEEK =>
        sb.append("FLOOR(")
        renderDateDiff(sb, DatePartType.SECOND, date1, date2, timeZone)
        sb.append(" / 604800)")
      case DatePartType.HOUR => scaled(DatePartType.DAY, 24, DatePartType.HOUR)
      case DatePartType.MINUTE => scaled(DatePartType.HOUR, 60, DatePartType.MINUTE)
      case DatePartType.SECOND => scaled(DatePartType.MINUTE, 60, DatePartType.SECOND)
      case DatePartType.MILLISECOND => scaled(DatePartType.SECOND, 1000, DatePartType.MILLISECOND)
      case _ => throw new ConnectionBusRuntimeException("Unsupported date part type: " + datePartType)
    }
  }

  /**
   * Stored timestamps are UTC; with a time zone they are converted with UTCTOLOCAL, the zone id
   * passed as a parameter.
   */
  private def renderLocalTimestamp(sb: QueryStringBuilder, date: SelectColumn, timeZone: TimeZone): Unit =
    if (timeZone == null) {
      renderExpression(sb, date)
    } else {
      sb.append("UTCTOLOCAL(")
      renderExpression(sb, date)
      sb.append(", ")
      renderExpression(sb, ValueUnknown.getInstanceWithValue(renderTimeZone(timeZone)))
      sb.append(", 'platform')")
    }
}
