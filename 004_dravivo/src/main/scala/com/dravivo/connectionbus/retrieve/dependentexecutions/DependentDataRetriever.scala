/*
 * Runs the dependent retrievals for one main result table: subtype queries through a
 * HorizontalDataRetriever, then association queries through AssociationDataRetriever. Both use the
 * same context, executor, request, query request and main table, and their results come back
 * together as a pair.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions

import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve._
import com.dravivo.connectionbus.retrieve.query.QueryRequest
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.logging.ILogNode

object DependentDataRetriever {

  def executeQueries(
    context: ExecutionContext,
    connectionBus: ConnectionBusImpl,
    logger: ILogNode,
    executor: LimitedExecutor,
    request: InternalGetRequest,
    queryRequest: QueryRequest,
    mainDataTable: InternalDataTable
  ): (Seq[SubtypeQueryResult], Seq[AssociationQueryResult]) = {
    val retriever = new HorizontalDataRetriever(context, connectionBus, logger, executor, request, queryRequest, mainDataTable)
    val horizontalQueryResults = retriever.executeQueries()
    // Starts only after the horizontal queries have returned, and shares the same LimitedExecutor
    // with them.
    val associationQueryResults = AssociationDataRetriever.executeAssociationQueries(context, connectionBus, logger, executor, request, queryRequest, mainDataTable)

    (horizontalQueryResults, associationQueryResults)
  }
}
