/*
 * Adapts a webservice module to the request-handler interface, forwarding each request, response
 * and path to it unchanged.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.WebserviceModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebserviceRequestHandler(webserviceModule: WebserviceModule) extends RequestHandler {
  // Rejecting null here makes a bad setup fail at construction, not on the first incoming call.
  if (webserviceModule == null) {
    throw new IllegalArgumentException("Webservice must not be null")
  }

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    webserviceModule.handleWebserviceCall(request, response, path)
}
