/*
 * Turns a query request into a DataTable, either by handing a QueryDef to an external
 * DataSourceQueryHandler or, for internal requests, by running a QueryInstance against the
 * connection bus data store. The internal path first submits the optional count and aggregate-row
 * queries to a LimitedExecutor. It then retrieves the main query synchronously and runs the
 * dependent queries. Only then does it wait on the earlier futures, setting the total row count
 * and adding one aggregate row per query, before ResultCreator builds the result. A small wrapper
 * lets Java Futures be mapped lazily, with the mapping applied only when the result is fetched.
 */
package com.dravivo.connectionbus.retrieve

import java.util.concurrent.{Future, TimeUnit}

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.connectionbus.connections.jdbc.JdbcRequestData
import com.dravivo.connectionbus.data.{DataSet, InternalDataRow, InternalDataTable}
import com.dravivo.connectionbus.retrieve.dependentexecutions.DependentDataRetriever
import com.dravivo.connectionbus.retrieve.query.QueryInstance
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.Deadline
import collection.JavaConverters._
import scala.util.{Failure, Success, Try}

trait QueryRequestType {
  @throws[ConnectionBusException]
  def execute(deadlineOption: Option[Deadline], executionContext: ExecutionContext, originalRequest: InternalOqlGetRequest): DataTable
}

case class ExternalRequest(handler: DataSourceQueryHandler, queryDef: QueryDef) extends QueryRequestType {
  override def execute(deadlineOption: Option[Deadline], executionContext: ExecutionContext, originalRequest: InternalOqlGetRequest): DataTable = {
    handler.handle(deadlineOption, executionContext, queryDef)
  }
}

case class InternalRequest(cb: ConnectionBusImpl, queryInstance: QueryInstance) extends QueryRequestType {
  private val logger = cb.getCore.getLogger("ConnectionBus_Mapping")
  override def execute(deadlineOption: Option[Deadline], executionContext: ExecutionContext, originalRequest: InternalOqlGetRequest): DataTable = {
    // The remaining time is truncated to whole seconds, so 2.7 s left gives a timeout of 2. With
    // no deadline, the queries keep whatever timeouts they already have.
    deadlineOption.foreach(deadline => setQueryTimeout(queryInstance, deadline.timeLeft.toSeconds.toInt))
    queryInstance.setOriginalRequest(originalRequest)

    val dataSet = executeQueries(executionContext.underlyingContext, originalRequest, queryInstance)
    new ResultCreator(cb.getCore).getResult(executionContext.underlyingContext, originalRequest, dataSet)
  }

  // Applies the timeout to all queries of the instance, including dependent ones
  private def setQueryTimeout(queryInstance: QueryInstance, queryTimeout: Int): Unit = {
    queryInstance.getQuery.setExecutionTimeout(queryTimeout)
    Option(queryInstance.getCountQuery).foreach(_.setExecutionTimeout(queryTimeout))
    // A missing count query, a missing list, and null entries inside the aggregate list are all
    // skipped.
    Option(queryInstance.getAggregateRowQueries).foreach(_.asScala.foreach(q => Option(q).foreach(_.setExecutionTimeout(queryTimeout))))
    Option(queryInstance.getDependentQueries).foreach(_.asScala.foreach(setQueryTimeout(_, queryTimeout)))
  }

  @throws[ConnectionBusException]
  private def executeQueries(context: IContext, request: InternalGetRequest, queryInstance: QueryInstance): DataSet = {
    val executor = new LimitedExecutor(cb, request.getExecutionContext)

    // The count query is submitted before the main query is retrieved and is only awaited at the
    // end, so its execution can overlap the main and dependent retrieval.
    val countQueryFutureOption = if (queryInstance.getCountQuery != null) {
      val selectQuery = queryInstance.getCountQuery
      Some(executor.addTask(selectQuery))
    }
    else {
      None
    }
    val aggregateRowsFuturesOption = if (queryInstance.getAggregateRowQueries != null) {
      // A null aggregate query still gets a slot, as an already finished future holding None. This
      // keeps the list aligned by position with the aggregate row definitions consumed in
      // handleAggregateResult.
      Some(queryInstance.getAggregateRowQueries.asScala.toList.map(Option(_) match {
        case Some(aggRowQuery) =>
          val selectQuery = aggRowQuery
          executor.addTask(selectQuery).map(ds => Option(ds)).future
        case _ => FinishedFuture(Option.empty[DataSet])
      }))
    }
    else {
      None
    }

    val mainQuery = queryInstance.getQuery
    val requestData = new JdbcRequestData(mainQuery)
    val dataSet = cb.getDataStore.retrieve(request.getExecutionContext, requestData)
    // A null data set, or one with no tables, is an error. Otherwise only the first table is
    // treated as the main table.
    if (dataSet == null || dataSet.getTables == null || dataSet.getTables.size() == 0) {
      throw new ConnectionBusRuntimeException(s"There's no result after executing query '${mainQuery.toString}'.")
    }
    val mainDataTable = dataSet.getTables.asScala.head

    // Dependent queries need the main table's rows, so they run only after the main retrieval, on
    // the same executor.
    DependentDataRetriever.executeQueries(context, cb, logger, executor, request, dataSet, queryInstance, mainDataTable)

    countQueryFutureOption.foreach(handleTotalCountResult(context, _, mainDataTable))

    aggregateRowsFuturesOption.foreach(handleAggregateResult(context, request, _, mainDataTable))

    dataSet
  }

  private def handleTotalCountResult(context: IContext, countQueryFuture: Future[DataSet], mainDataTable: InternalDataTable): Unit = {
    // Blocks until the count query finishes and reads column 0 of its first row as a Number. Only
    // a failure while waiting on the future is wrapped with its cause. The empty-table exception
    // is thrown from the mapping itself.
    val number: Number = countQueryFuture.map { case countDataSet =>
      val dataTable = countDataSet.getTables.asScala.head
      if (dataTable.getRowCount == 0) {
        throw new ConnectionBusRuntimeException("Error on retrieving result count of query.")
      }
      val dataRow = dataTable.getRows.asScala.head
      dataRow.getValue(context, 0).asInstanceOf[Number]
    } getOrElse { case e =>
        throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e)
      }
    mainDataTable.setTotalRowCount(number.longValue())
  }

  private def handleAggregateResult(context: IContext, request: InternalGetRequest, aggregateRowsFutures: List[Future[Option[DataSet]]], mainDataTable: InternalDataTable): Unit = {
    val tableSchema = mainDataTable.getSchema
    // This iterator is shared by all calls of createAggregatesRow, and each call takes the next
    // definition, so the n-th future is paired with the n-th definition.
    val aggregateRowDefinitions = request.getRetrievalSchema.getAggregateRowDefinitions.iterator().asScala

    // A None result still yields a row, which is added with no values set and without the security
    // flag.
    def createAggregatesRow(dataSetOption: Option[DataSet]): InternalDataRow = {
      val newRow = mainDataTable.createRow()
      val aggregateFunctionDefinition = aggregateRowDefinitions.next()
      dataSetOption.foreach { dataSet =>
        val dataTable = dataSet.getTables.get(0)
        if (dataTable.getRowCount == 0) {
          throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.")
        }
        val dataRow: InternalDataRow = dataTable.getRows.get(0)
        // Result columns are read by position. With definition keys amount and x/y in that
        // iteration order, column 0 of the aggregate result goes to the schema index of amount and
        // column 1 goes to a newly added x/y column.
        aggregateFunctionDefinition.keySet().asScala.zipWithIndex.foreach { case (key, columnIndex) =>
          val columnName: String = key.asInstanceOf[String]
          // Column names containing '/' are added to the main table's schema
          val sourceColumnIndex = if (!(columnName.indexOf('/') != -1)) {
            tableSchema.getColumnIndex(columnName)
          }
          else {
            mainDataTable.getSchema.addColumn(columnName).getIndex
          }
          newRow.setValue(sourceColumnIndex, dataRow.getValue(context, columnIndex))
        }
        newRow.setSecuritySet(true)
      }
      newRow
    }

    aggregateRowsFutures.foreach {
      future =>
        // Futures are awaited one at a time in list order, and each resulting row is added to the
        // main table.
        mainDataTable.addRow(future.map(createAggregatesRow).getOrElse { case e =>
          throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e)
        })
    }
  }

  // Applies a transformation to the result of a java Future when it is retrieved
  case class FutureTransformation[A, B](origin: Future[A], transformation: A => B) {
    /**
     * map only composes functions. Nothing runs until getOrElse, foreach or the wrapped future's
     * get is called.
     */
    def map[C](fn: B => C): FutureTransformation[A, C] = FutureTransformation(origin, fn.compose(transformation))
    /**
     * Runs fn on a successful result and silently ignores a failure.
     */
    def foreach(fn: B => Unit): Unit = map(fn).getOrElse((_) => ())
    /**
     * Blocks on origin.get(). Only exceptions thrown while waiting go to default; exceptions
     * raised by the transformation propagate unchanged.
     */
    def getOrElse(default: Throwable => B): B = {
      Try(origin.get()) match {
        case Success(a) => transformation(a)
        case Failure(e) => default(e)
      }
    }

    /**
     * Exposes the transformed value as a Java Future. Cancellation and status queries go to
     * origin, and the transformation runs again on every get.
     */
    def future: Future[B] = new DelegatingFuture[B](origin) {
      override def get(): B = transformation(origin.get())
      override def get(l: Long, timeUnit: TimeUnit): B = transformation(origin.get(l, timeUnit))
    }
  }
  /**
   * Implicit conversion that gives any Java Future the map, foreach, getOrElse and future above,
   * starting from the identity transformation.
   */
  implicit class FutureOps[A](future: Future[A]) extends FutureTransformation[A, A](future, identity)

  private abstract class DelegatingFuture[A](future: Future[_]) extends Future[A] {
    override def cancel(b: Boolean): Boolean = future.cancel(b)
    override def isCancelled(): Boolean = future.isCancelled
    override def isDone(): Boolean = future.isDone
  }
  /**
   * An already completed future, used where there is no query to submit. Both get methods return
   * the stored result without blocking.
   */
  case class FinishedFuture[A](result: A) extends Future[A] {
    override def cancel(b: Boolean) = true
    override def isCancelled() = false
    override def isDone() = true
    override def get() = result
    override def get(l: Long, timeUnit: TimeUnit) = result
  }
}
