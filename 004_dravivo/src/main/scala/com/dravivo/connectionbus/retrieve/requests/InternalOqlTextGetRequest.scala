/*
 * Turns OQL text into an InternalOqlGetRequest when getSuitableRequest is called. It parses the
 * text with the request's parameters, copies the text-request settings into the new request and
 * attaches the parse result.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.queryparser.QueryParser

class InternalOqlTextGetRequest(private[this] val queryParser: QueryParser) extends InternalTextGetRequest with OQLTextGetRequest {

  override def getSuitableRequest(context: IContext): InternalOqlGetRequest = {
    // getParameters() must hold a ParameterMap, because the cast throws ClassCastException
    // otherwise.
    val result = queryParser.parseOQLQuery(getQuery(), getParameters().asInstanceOf[ParameterMap])
    val newRequest = new InternalOqlGetRequest()
    InternalTextGetRequest.copy(this, newRequest)
    newRequest.setParsedQuery(result)
    newRequest
  }

  override def createLogLine = logLine(InternalGetRequest.OQL, getQuery())

  override def toTraceString: String = null
}
