/*
 * Runs an OData HTTP call and retries it at most once. The first attempt sends the service's
 * headers, which microflow headers override when present. If that response is unauthorized, the
 * call runs again with headers computed for it. Any other failure, or a failed retry, throws.
 */
package com.dravivo.integration.data.odata

import com.dravivo.http.{HttpHeaders, HttpResponseImpl, UnauthorizedHttpResponse}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

object CallWithRetry {

  def apply[T](context: IContext,
               service: ConsumedODataService,
               call: (HttpHeaders, HttpResponseImpl => T) => T): T = {
    def requestHeaders(httpResponse: Option[UnauthorizedHttpResponse]) = {
      // When the microflow yields no headers, an empty header set leaves the service's own headers
      // unchanged.
      service.headers overrideWith service.httpHeadersByMicroflow(context, httpResponse).getOrElse(HttpHeaders(Nil))
    }

    // On an unauthorized response, retry once with headers computed for that response
    def retry(response: HttpResponseImpl) = {
      UnauthorizedHttpResponse(response) match {
        case Some(unauthorized) =>
          // The retry is given giveUp as its handler, so a second bad response throws instead of
          // looping.
          call(requestHeaders(Some(unauthorized)), giveUp)
        case None => giveUp(response)
      }
    }

    def giveUp(response: HttpResponseImpl) =
      throw new DravivoRuntimeException(
        s"The OData endpoint returned ${response.statusCode()} ${response.reasonPhrase()}. " +
          s"Set log level to Trace to see the corresponding URI.")

    call(requestHeaders(None), retry)
  }
}
