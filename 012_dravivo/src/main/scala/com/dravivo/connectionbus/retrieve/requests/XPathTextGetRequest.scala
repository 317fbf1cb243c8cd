package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.connectionbus.QueryParser
import com.dravivo.connectionbus.retrieve.GetRequest
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest
import com.dravivo.systemwideinterfaces.core.IContext

/**
  * Specifies a retrieve request with XPath. Uses a String to represent the query, which is parsed into an OQL request
  * when a suitable request is asked for.
  */
class XPathTextGetRequest(core: ICore, queryParser: QueryParser) extends TextGetRequest with IXPathTextGetRequest {

  override def getSuitableRequest(context: IContext): OQLGetRequest = {
    val newRequest = new OQLGetRequest
    // Settings are copied first and the parsed query set afterwards, so the returned request
    // always carries the parsed query.
    GetRequest.copy(this, newRequest)
    // The XPath text is parsed again on every call.
    val selectQuery = queryParser.parseXPathQuery(core, getQuery)
    newRequest.setQuery(selectQuery)
    newRequest
  }

  /**
   * Always null.
   */
  override def toTraceString(): Null = null
}
