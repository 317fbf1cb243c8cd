package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.{DataQueryResult, DataRow, DataTable, DataTableSchema}
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.ODataLimit
import com.dravivo.logging.LogManager
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.{LocalDate, ZoneOffset}
import scala.concurrent.duration.Deadline

/**
 * The daily limit on objects retrieved from consumed OData services: a query is refused once the
 * objects counted that day reach the limit (the query that crosses it still succeeds), the count
 * starts anew on the next day, and without a limit nothing is refused.
 */
class LimitedDataSourceQueryHandlerTest {

  /** Answers each query with as many rows as the next count of the list. */
  private class Rows(counts: Int*) extends DataSourceQueryHandler {
    private val remaining = counts.iterator
    override def name: String = "odata"
    override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult = {
      val rows = remaining.next()
      FeedDataQueryResult(new DataTable {
        override def getSchema(): DataTableSchema = FeedDataTableSchema("Shop.Product", Nil, Map())
        override def getRowCount(): Int = rows
        override def getRows(): java.util.List[_ <: DataRow] = java.util.Collections.emptyList()
        override def getTotalRowCount(): Long = rows
        override def iterator(): java.util.Iterator[IDataRow] = java.util.Collections.emptyIterator()
      })
    }
  }

  private class OnDay(inner: DataSourceQueryHandler, limit: Option[Long]) extends
      LimitedDataSourceQueryHandler(inner, ODataLimit(limit), ZoneOffset.UTC, new LogManager().getLogNode("ODataTest")) {
    var today: LocalDate = LocalDate.of(2024, 3, 1)
    override protected[odata] def now: LocalDate = if (today == null) LocalDate.of(2024, 3, 1) else today
  }

  private def query(handler: DataSourceQueryHandler): Int = handler.handle(None, null, null).result.getRowCount

  @Test
  def theQueryReachingTheLimitSucceedsAndTheNextIsRefused(): Unit = {
    val handler = new OnDay(new Rows(90, 30, 1), Some(100))
    assertEquals(90, query(handler))
    assertEquals(30, query(handler))
    val refused = assertThrows(classOf[DravivoRuntimeException], () => query(handler))
    assertTrue(refused.getMessage.contains("100"), refused.getMessage)
  }

  @Test
  def theCountStartsAnewOnTheNextDay(): Unit = {
    val handler = new OnDay(new Rows(100, 5, 5), Some(100))
    query(handler)
    assertThrows(classOf[DravivoRuntimeException], () => query(handler))
    handler.today = handler.today.plusDays(1)
    assertEquals(5, query(handler))
  }

  @Test
  def withoutALimitNothingIsRefused(): Unit = {
    val handler = new OnDay(new Rows(1000, 1000), None)
    assertEquals(1000, query(handler))
    assertEquals(1000, query(handler))
  }
}
