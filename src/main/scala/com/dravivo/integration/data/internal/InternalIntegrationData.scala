package com.dravivo.integration.data.internal

import com.dravivo.http.internal.InternalHttp

/** The consumed services of the integration as their parts see it: the runtime's outgoing HTTP. Implemented by IntegrationData. */
trait InternalIntegrationData {
  def http: InternalHttp
}
