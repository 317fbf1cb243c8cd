/*
 * Turns an XPath text request into an OQL get request, with the parser's default options, unlike
 * the limited variant. Settings are copied first, and the parsed query and from-XPath mark are set
 * after them.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.queryparser.QueryParser
import com.dravivo.systemwideinterfaces.core.IContext

class InternalXPathTextGetRequest(queryParser: QueryParser) extends InternalTextGetRequest with XPathTextGetRequest {

  override def getSuitableRequest(context: IContext) = {
    // Null parameters fall back to an empty ParameterMap.
    val result = queryParser.parseXPathQuery(getQuery, Option(getParameters).getOrElse(new ParameterMap))

    val newRequest = new InternalOqlGetRequest
    // Copy this request's settings to the new request
    InternalTextGetRequest.copy(this, newRequest)
    newRequest.setParsedQuery(result)
    newRequest.setFromXPath()
    newRequest
  }

  override def createLogLine: String = logLine(InternalGetRequest.XPATH, getQuery)

  // No trace logging for XPath requests
  override def toTraceString: String = None.orNull
}
