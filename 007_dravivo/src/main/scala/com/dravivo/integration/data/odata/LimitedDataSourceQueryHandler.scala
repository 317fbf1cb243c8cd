/*
 * Wraps another query handler and counts the rows it returns per calendar day in the given time
 * zone. When oDataLimit yields a limit, each handle call first runs the inner query, then resets
 * the counter if the date has changed, then adds the row count. The counter and stored date are
 * atomics shared by all calls.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.ODataLimit
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import java.time.{LocalDate, ZoneId}
import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import scala.concurrent.duration.Deadline

/**
  * An implementation of [[DataSourceQueryHandler]] that places a daily limit on the number of
  * objects retrieved.
  */
class LimitedDataSourceQueryHandler(inner: DataSourceQueryHandler, oDataLimit: ODataLimit, timeZone: ZoneId,
    logger: ILogNode
) extends DataSourceQueryHandler {
  private val counter  = new AtomicLong(0)
  private val date     = new AtomicReference[LocalDate](now)
  override def name: String = inner.name

  override def handle(
    deadline: Option[Deadline],
    executionContext: ExecutionContext,
    queryDef: QueryDef
  ): DataQueryResult = {
    // The inner query always runs before any limit check, so rows are fetched even on a call that
    // then throws.
    val result = inner.handle(deadline, executionContext, queryDef)
    oDataLimit().foreach(limit => {
      resetAfterMidnight()
      increment(delta = result.result.getRowCount, max = limit)
    })
    result
  }

  protected[odata] def now: LocalDate = LocalDate.now(timeZone)

  private def resetAfterMidnight(): Unit = {
    val newDate       = now
    // getAndSet stores today's date and returns the old one, so the counter resets only when the
    // date has changed.
    val previousValue = date.getAndSet(newDate)
    if (previousValue != newDate) {
      logger.debug("Resetting the daily counter to 0.")
      counter.set(0)
    }
  }

  private def increment(delta: Long, max: Long): Unit = {
    val oldCount = counter.getAndAdd(delta)
    val newCount = oldCount + delta
    // Checks the count before adding. With max 100, counter 90 and delta 20, the call passes and
    // the counter becomes 110. The next call throws, yet its rows have still been added.
    if (oldCount >= max) {
      logger.info(
        s"Exceeded the daily limit. Retrieved $delta objects, which would increase the counter to $newCount (of max $max per day)."
      )
      throw new DravivoRuntimeException(s"The limit of $max objects has been reached.")
    } else {
      logger.trace(s"Retrieved $delta objects, increasing the counter to $newCount (of max $max per day).")
    }
  }
}
