/*
 * Turns an XPath text request into an OQL request in one call. It copies this request onto a new
 * OQLGetRequest, parses the XPath text through the injected parser in limited mode, and stores the
 * resulting SelectQuery on the new request.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.GetRequest
import com.dravivo.connectionbus.QueryParser
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.connectionbus.requests.types._
import com.dravivo.systemwideinterfaces.core.IContext

class LimitedXPathTextGetRequest(core: ICore, queryParser : QueryParser) extends TextGetRequest with IXPathTextGetRequest {

  override def getSuitableRequest(context: IContext): OQLGetRequest = {
    val newRequest = new OQLGetRequest
    GetRequest.copy(this, newRequest)
    // The XPath text is always parsed as a limited, non-constraint query
    val parseQueryAsConstraintQuery = false;
    val limitedXPath = true;
    val selectQuery: SelectQuery =
      queryParser.parseXPathQuery(core, getQuery, Set.empty[String], parseQueryAsConstraintQuery, limitedXPath);
    // Setting the query after GetRequest.copy leaves the parsed SelectQuery as the value held by
    // the returned request.
    newRequest.setQuery(selectQuery)

    newRequest
  }

  override def toTraceString(): String = null
}
