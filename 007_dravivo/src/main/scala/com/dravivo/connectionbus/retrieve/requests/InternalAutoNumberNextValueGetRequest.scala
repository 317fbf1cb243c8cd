/*
 * Builds the lookup for the next auto-number value of one entity attribute as an OQL get request.
 * getSuitableRequest gets the auto-number query from the query parser and asks for RAW results.
 * The log line names the attribute, and the trace string is null.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.queryparser.{QueryParseResult, QueryParser}
import com.dravivo.systemwideinterfaces.core.IContext

class InternalAutoNumberNextValueGetRequest(queryParser: QueryParser, entityName: String, attributeName: String) extends InternalGetRequest {

  override def getSuitableRequest(context: IContext): InternalOqlGetRequest = {
    val newRequest = new InternalOqlGetRequest
    // The auto-number query takes no parameters, so each call passes a new, empty ParameterMap.
    newRequest.setParsedQuery(new QueryParseResult(queryParser.parseAutoNumberQuery(entityName, attributeName), new ParameterMap))
    newRequest.setResultType(ResultType.RAW)
    newRequest
  }

  override def createLogLine: String = {
    def toLogString = s"""Generate next auto number for attribute $entityName.$attributeName of type AutoNumber."""
    logLine("Auto Number", toLogString)
  }

  override def toTraceString: String = None.orNull // no trace logging for auto numbers
}
