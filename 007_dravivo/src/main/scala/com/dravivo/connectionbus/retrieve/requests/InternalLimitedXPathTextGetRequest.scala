/*
 * Turns an XPath text request into an OQL get request by parsing its query with the
 * constraint-query flag off and the limited-XPath flag on. The new request first receives this
 * request's settings through InternalTextGetRequest.copy. Then it gets the parse result and the
 * from-XPath mark.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.queryparser.QueryParser
import com.dravivo.systemwideinterfaces.core.IContext

class InternalLimitedXPathTextGetRequest(queryParser: QueryParser) extends InternalTextGetRequest with XPathTextGetRequest {

  override def getSuitableRequest(context: IContext) = {
    val parseQueryAsConstraintQuery: Boolean = false
    // We generate an equivalent OQL query instead
    val limitedXPath = true
    // If getParameters returns null, an empty ParameterMap is used, so the parser never receives a
    // null map.
    val result = queryParser.parseXPathQuery(getQuery, Option(getParameters).getOrElse(new ParameterMap), parseQueryAsConstraintQuery, limitedXPath)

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
