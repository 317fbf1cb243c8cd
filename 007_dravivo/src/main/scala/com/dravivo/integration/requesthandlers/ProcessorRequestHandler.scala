/*
 * Serves requests addressed to this handler's name. The rest of the URI is offered to the path
 * processors, and the first response type one of them yields is rendered as a REST result. If no
 * processor yields one, the reply is an empty 404.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.service.rest.{RequestType, RestResult}
import com.dravivo.integration.service.{PathProcessors, ResponseType}
import com.dravivo.integration.util.IteratorUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class ProcessorRequestHandler(handlerName: String,
                              processors: Vector[PathProcessors],
                              logNode: ILogNode
                             ) extends RequestHandler {
  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    // The prefix is "/" + handlerName, so a handler "rest" turns "/rest/orders/1" into
    // "/orders/1". A URI without that prefix passes through unchanged, and the servlet URI is not
    // decoded.
    val urlEncodedPath = request.getHttpServletRequest.getRequestURI stripPrefix "/" + handlerName

    val result: Option[ResponseType] = IteratorUtil.RichIterable(processors) firstDefined {
      // Each processor receives the remaining path, a builder that makes a RequestType from its
      // regex match, and the wrapped request and response.
      _.process(urlEncodedPath)(createRequestType(_, request))(SetRequestResponse(request, response))
    }

    result match {
      case Some(responseType) =>
        RestResult(responseType, response, logNode)
      case None =>
        processNotFound(response)
    }
  }

  private def createRequestType(pathMatch: scala.util.matching.Regex.Match, request: IMxRuntimeRequest): RequestType =
    RequestType(pathMatch, request)

  /**
   * No body is written, only the status.
   */
  private def processNotFound(response: IMxRuntimeResponse): Unit = {
    if (logNode.isTraceEnabled) {
      logNode.trace("None of the REST operations matches the incoming request")
    }
    response.setStatus(404)
  }
}
