package com.dravivo.externalinterface.connector

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/** Base of the runtime's request handlers: each serves its requests in processRequest. */
abstract class RequestHandler extends IRequestHandler {
  // The log node a handler sets for its messages.
  protected var logger: com.dravivo.logging.ILogNode = _

  override def handleRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    processRequest(request, response, path)

  protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit
}
