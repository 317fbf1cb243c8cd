/*
 * Holds a parsed OQL query and a flag marking whether it came from XPath. The identifier and
 * OQL-text requests convert into this type, and it returns itself as its suitable request.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.queryparser.QueryParseResult
import com.dravivo.basis.connectionbus.requests.types.{GetRequest => IGetRequest}

object InternalOqlGetRequest {

  /**
    * Copies a request
    *
    * @param source The requests from which to copy
    * @param destination The request to copy to
    */
  def copy(source: InternalOqlGetRequest, destination: InternalOqlGetRequest): Unit = {
    InternalGetRequest.copy(source, destination)
    // The destination gets copy() of the source's parse result, and None stays None.
    destination.parsedQuery = source.parsedQuery.map(_.copy())
    // The flag can only be set, never cleared, so a destination already marked true stays true
    // even when the source is false.
    if (source.getFromXPath) destination.setFromXPath()
  }
}

class InternalOqlGetRequest() extends InternalGetRequest with IGetRequest {
  private var parsedQuery: Option[QueryParseResult] = None
  private var fromXPath: Boolean = false

  // Query data
  def getParsedQuery = parsedQuery.orNull

  def setParsedQuery(parsedQuery: QueryParseResult): Unit = {
    this.parsedQuery = Option.apply(parsedQuery)
  }

  def setFromXPath(): Unit = {
    this.fromXPath = true
  }

  def getFromXPath: Boolean = fromXPath

  override def getSuitableRequest(context: IContext): InternalOqlGetRequest = this

  override def createLogLine = logLine(InternalGetRequest.OQL, this.toString)

  /**
   * Gives an empty string when nothing is parsed, and that text then becomes the OQL log line.
   */
  override def toString: String = parsedQuery.fold("")(_.toString)

  override def toTraceString: String = null
}
