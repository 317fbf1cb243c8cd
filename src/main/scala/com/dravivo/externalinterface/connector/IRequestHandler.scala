package com.dravivo.externalinterface.connector

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * Serves the requests of one path of the runtime port (the path it is added under with addRequestHandler).
 * path is the rest of the request path after the handler's name.
 */
trait IRequestHandler {
  def handleRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit
}
