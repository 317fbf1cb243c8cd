package com.dravivo.connectionbus.retrieve.dependentexecutions

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown.getInstanceWithValue
import com.dravivo.connectionbus.retrieve.LimitedExecutor
import com.dravivo.connectionbus.retrieve.query.QueryRequest
import com.dravivo.connectionbus.retrieve.query.oql.{SelectQuery, Value, ValueSequence}
import com.dravivo.datastorage.ExecutionContext

import scala.concurrent.duration.Deadline
import scala.jdk.CollectionConverters._

object QueryExecution {

  val MAX_IDS_PER_QUERY = 1_000

  // Retrieves the ids in batches and concatenates all results into the first table
  def execute(dataStore: JdbcDataStore, context: ExecutionContext, query: SelectQuery,
              ids: Iterable[Long], deadline: Option[Deadline]): Option[InternalDataTable] = {
    // The iterator is lazy, so each batch's query runs only when the results are consumed below.
    val dataTables = ids
      .grouped(MAX_IDS_PER_QUERY)
      .map(idSubset => {
        val value = new ValueSequence[Value](idSubset.size)
        idSubset.foreach(id => value.addValue(getInstanceWithValue(id)))
        // Cloned so each batch sets its own id sequence without changing the shared query.
        val select = query.clone().setDependentIdValueSequence(value)
        dataStore.retrieve(context, select, deadline)
      })

    // With no ids this is None and no query runs. With 2,500 ids, three queries run: 1,000, 1,000
    // and 500.
    val result = dataTables.nextOption()
    result.foreach(mainDataTable => dataTables.foreach(dataTable => mainDataTable.concat(dataTable)))
    result
  }

  /**
   * Starts the query for the ids on the executor, in batches of MAX_IDS_PER_QUERY like execute;
   * getDataTable waits for the batches.
   */
  def schedule(executor: LimitedExecutor, queryRequest: QueryRequest, query: SelectQuery, ids: Iterable[Long]): QueryExecution = {
    val futures = ids
      .grouped(MAX_IDS_PER_QUERY)
      .map { idSubset =>
        val value = new ValueSequence[Value](idSubset.size)
        idSubset.foreach(id => value.addValue(getInstanceWithValue(id)))
        executor.addTask(query.clone().setDependentIdValueSequence(value))
      }
      .toList
    new QueryExecution(queryRequest, ids.toIndexedSeq, futures)
  }

  def scheduleJava(executor: LimitedExecutor, queryRequest: QueryRequest, query: SelectQuery,
                   ids: java.util.Collection[java.lang.Long]): QueryExecution =
    schedule(executor, queryRequest, query, ids.asScala.map(_.longValue))
}

/**
 * The running batches of one dependent query.
 */
class QueryExecution(val queryRequest: QueryRequest, val ids: IndexedSeq[Long],
                     futures: List[java.util.concurrent.Future[InternalDataTable]]) {

  /**
   * Waits for every batch and concatenates their rows into the first table; None without ids.
   */
  lazy val getDataTable: Option[InternalDataTable] = {
    val tables = futures.map(_.get())
    tables.headOption.map { mainDataTable =>
      tables.tail.foreach(mainDataTable.concat)
      mainDataTable
    }
  }
}
