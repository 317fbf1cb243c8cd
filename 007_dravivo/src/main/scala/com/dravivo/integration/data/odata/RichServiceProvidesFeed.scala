/*
 * Turns a consumed OData service into a feed provider that reads over HTTP. Clients come from one
 * cache, created once per instance with the configured cleanup delay.
 */
package com.dravivo.integration.data.odata

import com.dravivo.http.LoggableHttpClientCache
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.logging.ILogNode

class RichServiceProvidesFeed(integrationData: InternalIntegrationData, logger: ILogNode) extends ServiceProvidesFeed {

  private val cleanupAfterSeconds = integrationData.http.configuration.getCleanupAfterSeconds

  private val clients = new LoggableHttpClientCache(
    integrationData.http.httpClientBuilder,
    cleanupAfterSeconds
  )(logger)

  override implicit def fromService(service: ConsumedODataService): ProvidesFeed = {
    // Clients are shared per host, timeout, proxy settings and that host's SSL context. Services
    // that differ in any of these get separate clients.
    val httpClient = clients.get(
      key = (
        service.serviceUrl.toUri.getHost,
        service.timeout,
        Some(service.proxyConfiguration),
        integrationData.http.configuration.sslContext(service.serviceUrl.toUri.getHost)
      )
    )

    new ProvidesFeedByHttp(httpClient)(logger)
  }

}
