/*
 * Serves XPath text requests: run delegates to execute, which fills a new XPathQueryResult from
 * this request and then stores the parsed query's result against the core.
 */
package com.dravivo

import com.dravivo.connectionbus.QueryParser
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest
import com.dravivo.systemwideinterfaces.core.IContext

class XPathQueryRequest(core: ICore, queryParser: QueryParser)
    extends QueryRequestBase with IXPathTextGetRequest {

  def nullValue: Null = null

  def execute(_context: IContext): XPathQueryResult = {
    val result = new XPathQueryResult()
    RequestResultFiller.fill(this, result)
    result.setResult(queryParser.parseXPathQuery(core, getQuery))
    result
  }

  /**
   * Always returns null through nullValue, so no trace text exists.
   */
  def toTraceString(): String = nullValue

  override def run(context: IContext): ExecutionResult =
    execute(context)
}
