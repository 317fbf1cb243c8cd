/*
 * Registers one path processor per REST service in the model. Each processor redirects a matching
 * request to the REST documentation handler, keeping the original request URI.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.service.{PathProcessors, RedirectResponse}
import com.dravivo.logging.ILogNode

class RestServiceProcessors(handlerName: HandlerName, integration: InternalIntegration, val logger: ILogNode)
  extends PathProcessors {

  /**
   * For a service whose remaining path is "orders", the pattern is "^orders/?$". This matches both
   * "orders" and "orders/".
   */
  override val processors = integration.model.restServices
    .map(service => ("^" + handlerName.remainingPath(service) + "/?$").r -> processService)

  // Requests to a published REST service are redirected to its documentation page.
  private def processService: Processor = ignoreContext { restRequest =>
    val requestUri = restRequest.request.getHttpServletRequest.getRequestURI
    // The doc handler's trailing slash is dropped because the request URI already starts with "/".
    // This avoids a double slash in the redirect path.
    val restDoc = IntegrationConstants.RestDocHandler.stripSuffix("/")

    Some(RedirectResponse(s"/$restDoc$requestUri"))
  }

}
