/*
 * Runs the queries of a QueryRequest and turns the results into a DataTable, either against the
 * local data store or through one remote source's query handler. execute calls executeQueries,
 * which picks the local or the remote path by how many remote sources the main query has. Both
 * paths first get the main table, then pass it to DependentDataRetriever for subtype and
 * association data. The local path also starts count and aggregate queries on a shared
 * LimitedExecutor and collects them last. FutureTransformation gives java.util.concurrent.Future a
 * lazy map and a blocking getOrElse.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.connectionbus.data.{InternalDataQueryResult, InternalDataTable}
import com.dravivo.connectionbus.retrieve.dependentexecutions.DependentDataRetriever
import com.dravivo.connectionbus.retrieve.query.QueryRequest
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{AggregateExpr, Alias}
import com.dravivo.datastorage.query.plans.{From, Select}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import java.util.concurrent.Future
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.jdk.OptionConverters.RichOptional
import scala.util.{Failure, Success, Try}

class QueryRequestExecutor(cb: ConnectionBusImpl) {

  private val logger: ILogNode = cb.getCore.getLogger("ConnectionBus_Mapping")

  /**
   * The raw QueryResult is built first; ResultCreator then shapes it for the original request,
   * using the underlying context of the execution context.
   */
  def execute(queryRequest: QueryRequest, executionContext: ExecutionContext, originalRequest: InternalOqlGetRequest): DataTable = {
    val queryResult = executeQueries(executionContext, originalRequest, queryRequest)
    new ResultCreator(cb, executionContext.underlyingContext, originalRequest).getResult(queryResult)
  }

  private def executeQueries(executionContext: ExecutionContext,
                             request: InternalGetRequest,
                             queryRequest: QueryRequest): QueryResult = {
    // One executor, bounded by the request deadline, is shared by the count and aggregate tasks
    // and by the dependent retrievals of whichever path runs.
    val executor = new LimitedExecutor(cb, request.getExecutionContext, queryRequest.deadline)

    val remoteSources = queryRequest.mainQueryRemoteSources
    if (remoteSources.isEmpty) {
      executeQueriesForLocal(executionContext, request, queryRequest, executor)
    } else if (remoteSources.length == 1) {
      executeQueriesForRemote(executionContext, request, queryRequest, remoteSources.head, executor)
    } else {
      // A main query that spans more than one remote source is rejected, even when every source
      // has the same type.
      throw new RemoteSourceRetrievalException(s"Mixed not supported")
    }
  }

  private def executeQueriesForRemote(executionContext: ExecutionContext,
                                      request: InternalGetRequest,
                                      queryRequest: QueryRequest,
                                      source: Model.ModelQueryBasedRemoteEntitySource,
                                      executor: LimitedExecutor): QueryResult = {
    // Aggregate results come from the remote handler's own result, which is wrapped in the
    // internalized result.
    val dataQueryResult = executeRemoteQuery(executionContext, queryRequest, source, queryRequest.getQueryDef)
    val (subtypeResult, associationResult) = DependentDataRetriever.executeQueries(executionContext, cb, logger, executor, request, queryRequest, dataQueryResult.result)

    QueryResult(
      dataQueryResult.result,
      subtypeResult,
      associationResult,
      dataQueryResult.aggregateQueriesResult
    )
  }

  /**
   * Throws if the source has no source type or if no handler is registered for that type, because
   * either empty step leaves the for-comprehension empty.
   */
  def executeRemoteQuery(executionContext: ExecutionContext,
                         queryRequest: QueryRequest,
                         source: Model.ModelQueryBasedRemoteEntitySource,
                         remoteQuery: QueryDef): InternalDataQueryResult = {
    (for {
      st <- source.sourceType
      handler <- cb.getDataSourceQueryHandler(st).toScala
    } yield {
      // Only associations whose child entity comes from the same provider as this source are sent
      // to the remote handler.
      val filteredAssociations = remoteQuery.associations.filter(assoc => source.hasSameProvider(assoc.associationType.child.entitySource))
      val subQuery = remoteQuery.copy(associations = filteredAssociations)

      // Any aggregate query that projects an aggregate over a From with joins, meaning an
      // aggregate across associations, makes the whole retrieval fail before the handler is
      // called.
      val aggregatedLongPathPresent = subQuery.aggregateQueries.exists(_.exists {
        case Select.Projections.WithFrom(projections, from: From) if projections.exists(_.isInstanceOf[AggregateExpr]) && from.joins.nonEmpty => true
        case _ => false
      })
      if (aggregatedLongPathPresent) {
        throw new RemoteSourceRetrievalException(s"Attempted to retrieve remote sources. Query schema contains aggregate over associations which are not supported.")
      }
      val dataQueryResult = handler.handle(queryRequest.deadline, executionContext, subQuery)

      // The alias names of the aggregate projections in the main select are passed on, so the
      // internalizer can tell the aggregate columns apart.
      val aggregateColumnAliases = remoteQuery.query.collectFromSelect(_.projections collect { case Alias(aggregate: AggregateExpr, name) => name })
      new DataTableInternalizer(cb).convert(dataQueryResult, aggregateColumnAliases)
    }).getOrElse(throw new RemoteSourceRetrievalException(s"Attempted to retrieve remote source $source. Source handler not found"))
  }

  private def executeQueriesForLocal(executionContext: ExecutionContext,
                                     request: InternalGetRequest,
                                     queryRequest: QueryRequest,
                                     executor: LimitedExecutor): QueryResult = {
    // Count queries are started asynchronously, but the results are only returned as the very last.
    val countQueryFutureOption = queryRequest.getCountQuery.map(selectQuery => executor.addTask(selectQuery))

    // These tasks are queued before the main query runs, so they can run alongside it.
    val aggregateRowsFutures = queryRequest.getAggregateRowQueries.map(selectQuery => executor.addTask(selectQuery))

    val mainQuery = queryRequest.getQuery
    // The lock type of the request must be set before retrieve, because the query object is what
    // the data store runs.
    mainQuery.setLockType(request.getLockType)
    val mainDataTable = cb.getDataStore.retrieve(request.getExecutionContext, mainQuery, queryRequest.deadline)
    if (mainDataTable == null) {
      throw new ConnectionBusRuntimeException(s"There's no result after executing query '${mainQuery.toString}'.")
    }

    // Dependent queries need the main table's rows, so they run only after it has been retrieved.
    val (subtypeResult, associationResult) = DependentDataRetriever.executeQueries(executionContext, cb, logger, executor, request, queryRequest, mainDataTable)

    val context = executionContext.underlyingContext
    // Get the count query result, if any
    countQueryFutureOption.foreach(countQueryFuture => handleTotalCountResult(context, countQueryFuture, mainDataTable))

    // Get the aggregate query results, if any
    val aggregateResults = handleAggregateResult(aggregateRowsFutures)

    // Getting here, the main query and all dependent queries (association, subtypes, count) are executed and the separate results are retrieved.
    new QueryResult(mainDataTable, subtypeResult, associationResult, aggregateResults)
  }

  /**
   * Blocks until the count query is done, then reads row zero, column zero as a Number. For a
   * count result of 42, setTotalRowCount gets 42L. An exception thrown by the mapping, such as for
   * an empty table, is raised outside the Try and is not wrapped by the default.
   */
  private def handleTotalCountResult(context: IContext, countQueryFuture: Future[InternalDataTable], mainDataTable: InternalDataTable): Unit = {
    val number = countQueryFuture.map(dataTable => {
      if (dataTable.getRowCount == 0) {
        throw new ConnectionBusRuntimeException("Error on retrieving result count of query.")
      }
      val dataRow = dataTable.getRows.asScala.head
      // Select the first column, the count column
      dataRow.getValue[Number](context, 0)
    }).getOrElse(e => throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e))

    mainDataTable.setTotalRowCount(number.longValue())
  }

  /**
   * For each aggregate future, in order, this returns the cells of the first row as a Seq, one
   * value per column of that row's schema. For example, two aggregate queries that each return one
   * row give a list of two sequences.
   */
  private def handleAggregateResult(aggregateRowsFutures: List[Future[InternalDataTable]]): List[Seq[AnyRef]] = aggregateRowsFutures.map {
    _.map {
      dataTable =>
        if (dataTable.getRowCount == 0) {
          throw new ConnectionBusRuntimeException("Error on retrieving aggregate results of query.")
        }
        val dataRow = dataTable.getRows.asScala.head
        val size = dataRow.getSchema.getColumnCount
        (0 until size).map { i =>
          dataRow.getCell(dataTable.getSchema.getColumnSchema(i)).value
        }
    }.getOrElse(e => throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e))
  }

  /**
   * Starts a chain with the identity transformation, so map and getOrElse can be called directly
   * on a Future.
   */
  implicit class FutureOps[A](future: Future[A]) extends FutureTransformation[A, A](future, identity)

  case class FutureTransformation[A, B](future: Future[A], transformation: A => B) {
    /**
     * Nothing runs here. The function is only composed after the earlier transformation, and it is
     * applied when getOrElse is called.
     */
    def map[C](fn: B => C): FutureTransformation[A, C] =
      FutureTransformation(future, fn compose transformation)

    /**
     * Only failures of future.get go to default. The transformation runs outside the Try, so its
     * exceptions are passed straight to the caller.
     */
    def getOrElse(default: Throwable => B): B = Try(future.get()) match {
      case Success(a) => transformation(a)
      case Failure(e) => default(e)
    }
  }
}
