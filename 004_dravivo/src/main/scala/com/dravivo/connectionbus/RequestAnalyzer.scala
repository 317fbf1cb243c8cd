/*
 * Routes connection-bus work to three handlers, each built once per instance from the same bus,
 * model and log manager. Get requests go to the retrieve handler, store requests to the entity
 * storer, and constraint deletes to the delete handler. Only the get path logs the request and
 * translates its failures. The other two pass results and exceptions straight through.
 */
package com.dravivo.connectionbus

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.connectionbus.retrieve.{GetRequestHandler, InternalGetRequest}
import com.dravivo.connectionbus.store.{DeleteByConstraintHandler, EntityStorer, InternalStoreRequest}
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/**
 * Dispatches connectionbus requests to their handlers.
 */
class RequestAnalyzer(connectionBus: ConnectionBusImpl, model: Model, logManager: ILogManager) {

  private val getRequestHandler = new GetRequestHandler(connectionBus, model, logManager)
  private val entityStorer = new EntityStorer(connectionBus, model)
  private val deleteByConstraintHandler = new DeleteByConstraintHandler(connectionBus)

  private val logger = logManager.getLogNode("ConnectionBus_Retrieve")

  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: InternalGetRequest): Option[DataTable] = {
    // Declared as a def, so the message with the request text is formatted only when a failure is
    // actually being wrapped.
    def errorMsg: String =
      s"An exception has occurred for the following request(s):\n\t$request"

    logRequests(request)
    try
      getRequestHandler.doRequest(context, request)
    catch {
      case ex: Throwable => ex match {
        case ex: Exception if logger.isDebugEnabled => throw ex // with debug logging, rethrow the original exception unwrapped
        case ex: ConnectionBusException => throw new ConnectionBusException(errorMsg, ex)
        // Matched before the generic RuntimeException case, so this type is rethrown as is rather
        // than wrapped.
        case ex: DravivoDataStorageRuntimeException => throw ex
        case ex: RuntimeException => throw new ConnectionBusRuntimeException(errorMsg, ex)
        case _ => throw ex
      }
    }
  }

  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: InternalStoreRequest): Unit = {
    entityStorer.store(context, request)
  }

  private def logRequests(request: InternalGetRequest) = {
    if (logger.isDebugEnabled)
      logger.debug(s"RequestAnalyzer: incoming request ${request.toString}")
    if (logger.isTraceEnabled)
      // Option skips the trace line when the request yields a null trace string.
      Option(request.toTraceString).foreach(msg =>
        logger.trace(s"RequestAnalyzer: incoming request info: $msg"))
  }

  def doDeleteByConstraint(context: IContext, request: InternalGetRequest, callback: (Seq[IDravivoIdentifier]) => Unit): Unit = {
    deleteByConstraintHandler.doRequest(context, request, callback)
  }

}
