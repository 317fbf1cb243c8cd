/*
 * Maps each OQL get request to a query request through OqlRequestHandler and runs every mapped one
 * on a new QueryRequestExecutor, collecting one table per mapped request. Requests the handler
 * cannot map are dropped after an optional trace message. The head request supplies the execution
 * context and request passed to every execution.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext

class DataStoreCaller(
    val connectionBus: ConnectionBusImpl,
    model: Model,
    logManager: ILogManager
) {

  private final val logger = logManager.getLogNode("ConnectionBus_Mapping")
  private final val oqlRequestHandler =
    new OqlRequestHandler(connectionBus, model, logManager)

  /**
   * Needs at least one request, since head throws on an empty argument list. The flatMap over
   * Option drops unmapped requests: three requests with the second unmapped give two tables.
   */
  def getResult(context: IContext, requests: InternalOqlGetRequest*): Seq[DataTable] = {
    val request = requests.head
    requests
      .flatMap(processOqlGetRequest(context, request))
  }

  /**
   * Curried so that getResult can fix the context and head request once and pass the rest as the
   * function for flatMap.
   */
  private def processOqlGetRequest(
    context: IContext,
    headOriginalRequest: InternalOqlGetRequest
  )(
    originalRequest: InternalOqlGetRequest
  ): Option[DataTable] = {
    oqlRequestHandler
      .handleRequest(context, originalRequest)
      .map(queryRequest => {
        // The guard skips building the message, which may pretty-print SQL, when trace logging is
        // off.
        if (logger.isTraceEnabled) {
          // a query of a remote source has no legacy form; its query definition is logged
          logger.trace(
            s"Mapped query: ${if (queryRequest.hasRemoteSources) queryRequest else queryRequest.toString(connectionBus.getDataStorageConfiguration.prettyPrintSql)}"
          )
        }

        val queryRequestExecutor =
          new QueryRequestExecutor(this.connectionBus)
        queryRequestExecutor.execute(
          queryRequest,
          headOriginalRequest.getExecutionContext,
          headOriginalRequest
        )
      })
      .orElse {
        // Runs only when the handler returned None; the request then contributes no table.
        if (logger.isTraceEnabled) {
          logger.trace(s"Query not mapped: $originalRequest")
        }
        None
      }
  }

}
