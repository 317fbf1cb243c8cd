package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext

object GetRequestHandler {
  private val MAX_IDS = 500
}

class GetRequestHandler(cb: ConnectionBusImpl, model: Model, logManager: ILogManager) {
  import GetRequestHandler.MAX_IDS

  private val dataStoreCaller = new DataStoreCaller(cb, model, logManager)
  private val logger = logManager.getLogNode("ConnectionBus_Retrieve")

  def doRequest(context: IContext, request: InternalGetRequest): Option[DataTable] = {
    request match {
      // Only strictly more than MAX_IDS, or ids of more than one entity, trigger batching, so a
      // request with exactly 500 identifiers of one entity still goes out as one query.
      case request: InternalIdentifierGetRequest if request.getIdentifiers.size > MAX_IDS || entityIdsOf(request).size > 1 =>
        doLargeIdentifiersRequestInBatches(context, request)
      case _ =>
        doOtherRequests(context, request)
    }
  }

  // The entity ids of the identifiers (their upper 16 bits), in the order they first appear
  private def entityIdsOf(request: InternalIdentifierGetRequest): List[Long] = request.getIdentifiers.map(_ >> 48).distinct

  // Splits the identifiers per entity into batches of at most MAX_IDS and merges all results into the first table
  private def doLargeIdentifiersRequestInBatches(context: IContext, identifierRequest: InternalIdentifierGetRequest): Option[DataTable] = {
    val identifiers = identifierRequest.getIdentifiers
    // For example, 1201 identifiers of one entity give batches of 500, 500 and 201.
    val groupedIdentifiers = entityIdsOf(identifierRequest).flatMap(entityId => identifiers.filter(_ >> 48 == entityId).grouped(MAX_IDS))

    val listOfIdentifierGetRequests = groupedIdentifiers.map(
      group => {
        val newIdentifierRequest = cb.createIdentifierGetRequest
        // Copying first keeps schema, security, timeout, execution context and lock type the same
        // in every batch, so only the identifiers differ.
        InternalGetRequest.copy(identifierRequest, newIdentifierRequest)
        newIdentifierRequest.addIdentifiers(group)
        newIdentifierRequest
      })
      .map(_.getSuitableRequest(context))

    val listOfIdentifierResult = dataStoreCaller.getResult(context, listOfIdentifierGetRequests:_*)

    val dataTables = listOfIdentifierResult.map({
      // A single non-internal table fails the whole request.
      case internalDt: InternalDataTable =>
        internalDt
      case _ =>
        throw new ConnectionBusRuntimeException("We don't support external requests for large identifier requests yet!")
    })

    // The first table is extended in place and returned, and no results gives None.
    dataTables.headOption.map(firstElem => {
      val resultDataTable = firstElem

      // A table of another entity hands on its rows, which keep their own table and schema.
      dataTables.tail.foreach(elem => {
        if (elem.getSchema.getName == resultDataTable.getSchema.getName) resultDataTable.concat(elem)
        else { resultDataTable.setMustValidateSchema(false); elem.getRows.forEach(row => resultDataTable.addRow(row)) }
      })

      resultDataTable
    })
  }

  private def doOtherRequests(context: IContext, req: InternalGetRequest): Option[DataTable] = {
    val newRequest = req.getSuitableRequest(context)
    newRequest.setExecutionContext(req.getExecutionContext)

    // Both log lines are written only when a query context is present and debug is on.
    if (req.getExecutionContext.queryContext.isDefined && logger.isDebugEnabled) {
      logger.debug("Incoming query of type " + req.createLogLine)
      logger.debug(newRequest.createLogLine)
    }

    val listOfResults = dataStoreCaller.getResult(context, newRequest)
    // Only the first result is returned, and no results gives None.
    listOfResults.headOption
  }
}
