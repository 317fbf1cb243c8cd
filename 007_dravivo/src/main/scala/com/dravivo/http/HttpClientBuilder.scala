/*
 * Builds an Apache HTTP client for one target hostname and wraps it, with the caller's logger, in
 * a LoggableHttpClient. Connection limits, the proxy, the SSL context and request interceptors
 * come from the shared InternalHttp configuration. The proxy and SSL arguments to build override
 * those defaults. Two helpers read the same proxy value: one yields the proxy host and the other
 * the credentials, so a proxy with credentials gets both. Timeouts are applied only when a
 * positive value in seconds is given.
 */
package com.dravivo.http

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

import org.apache.http.auth.{AuthScope, UsernamePasswordCredentials}
import org.apache.http._
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.{BasicCredentialsProvider, ProxyAuthenticationStrategy, HttpClientBuilder => ApacheHttpClientBuilder}
import com.dravivo.http.configuration.NoProxy
import com.dravivo.http.configuration.ProxyWithCredentials
import com.dravivo.http.configuration.ProxyWithoutCredentials
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogNode

class HttpClientBuilder(http: InternalHttp) {

  /**
   * A timeout of 0 or below leaves the library's default request timeouts and skips
   * idle-connection eviction; hostname picks both the per-host SSL context and the interceptor.
   */
  def build(
             hostname: String,
             timeout: Int = 0,
             proxyConfiguration: Option[configuration.InternalProxyConfiguration] = None,
             sslContext: Option[SslContext] = None,
             logger: ILogNode
           ): LoggableHttpClient = {
    // With cookie management disabled, cookies from responses are not stored or sent back, and
    // expired pooled connections are evicted.
    val builder = ApacheHttpClientBuilder.create()
      .disableCookieManagement()
      .evictExpiredConnections()


    http.configuration.getMaxConnPerRoute.foreach { maxConnPerRoute =>
      if (logger.isTraceEnabled) logger.trace(s"Using max $maxConnPerRoute connections per route")
      builder.setMaxConnPerRoute(maxConnPerRoute)
    }

    http.configuration.getMaxConnTotal.foreach { maxConnTotal =>
      if (logger.isTraceEnabled) logger.trace(s"Using max $maxConnTotal connections in total")
      builder.setMaxConnTotal(maxConnTotal)
    }

    // Explicit arguments win: a given proxy replaces the configured one, and a given SSL context
    // replaces the one configured for this hostname.
    val proxyConfig = proxyConfiguration.getOrElse(http.configuration.proxyConfiguration)
    val sslContextConfig = sslContext.orElse(http.configuration.sslContext(hostname))

    // ProxyWithCredentials sets both a proxy host and a credentials provider,
    // ProxyWithoutCredentials only the host, and NoProxy neither.
    createProxyHttpHost(proxyConfig, logger).foreach(builder.setProxy)
    createCredentialsProvider(proxyConfig, logger).foreach { credentialsProvider =>
      builder.setDefaultCredentialsProvider(credentialsProvider)
      builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
    }

    // For example, timeout 30 becomes 30000 ms for all three request timeouts, and connections
    // idle for 30 seconds are evicted.
    if (timeout > 0) {
      builder.setDefaultRequestConfig(createRequestConfig(timeout, logger))
      builder.evictIdleConnections(timeout, TimeUnit.SECONDS)
    }

    sslContextConfig match {
      // With no context from either source, the JVM's default SSLContext is used.
      case None =>
        builder.setSSLContext(SSLContext.getDefault)
      case Some(sslContext) =>
        if (logger.isTraceEnabled) {
          logger.trace(sslContext.clientCertificateFilePath.fold("Not using a client certificate")((path: Path) => s"Using client certificate $path"))
        }
        builder.setSSLContext(sslContext.context)
    }

    // Only the first interceptor whose host pattern matches is added
    http.httpRequestInterceptors.collectFirst {
      // matches() requires the regex to cover the whole hostname, not just a substring, and list
      // order decides which interceptor wins.
      case (regex, interceptor) if regex.pattern.matcher(hostname).matches() => interceptor
    }.foreach(addInterceptorLast(builder))

    new LoggableHttpClient(logger, builder.build())
  }

  private def createProxyHttpHost(proxyConfiguration: configuration.InternalProxyConfiguration, logger: ILogNode): Option[HttpHost] = {
    proxyConfiguration match {
      case ProxyWithCredentials(host, port, _, _) => Some(new HttpHost(host, port))
      case ProxyWithoutCredentials(host, port) => Some(new HttpHost(host, port))
      case NoProxy => None
    }
  }

  private def createCredentialsProvider(
                                         proxyConfiguration: configuration.InternalProxyConfiguration,
                                         logger: ILogNode
                                       ): Option[BasicCredentialsProvider] = {
    proxyConfiguration match {
      case ProxyWithCredentials(host, port, user, password) =>
        // Only the user name is logged, never the password.
        if (logger.isDebugEnabled) logger.debug(s"Using proxy credentials '$user' for proxy '$host:$port'")
        // Scoping the credentials to the proxy's host and port means they are offered only to that
        // proxy.
        val authScope = new AuthScope(host, port)
        val credentials = new UsernamePasswordCredentials(user, password)
        val credentialsProvider = new BasicCredentialsProvider()
        credentialsProvider.setCredentials(authScope, credentials)
        Some(credentialsProvider)
      case ProxyWithoutCredentials(host, port) =>
        if (logger.isDebugEnabled) logger.debug(s"Using proxy '$host:$port' without credentials")
        None
      case NoProxy => None
    }
  }

  private def createRequestConfig(timeout: Int, logger: ILogNode): RequestConfig = {
    // Converts seconds to the milliseconds RequestConfig expects.
    val timeoutInMs = timeout * 1000
    val requestConfigBuilder = RequestConfig.custom()
    if (logger.isDebugEnabled) logger.debug(s"Using a timeout of $timeout seconds")
    // The same limit applies to leasing a pooled connection, establishing it and waiting for
    // socket data.
    requestConfigBuilder.setConnectionRequestTimeout(timeoutInMs)
    requestConfigBuilder.setConnectTimeout(timeoutInMs)
    requestConfigBuilder.setSocketTimeout(timeoutInMs)
    requestConfigBuilder.build()
  }

  /**
   * Wraps the Dravivo interceptor so it sees Dravivo request and context wrappers, and runs after
   * interceptors already registered.
   */
  private def addInterceptorLast(builder: ApacheHttpClientBuilder)(interceptor: IHttpRequestInterceptor) =
    builder.addInterceptorLast(new HttpRequestInterceptor {
      override def process(request: HttpRequest, context: protocol.HttpContext) =
        interceptor.process(new com.dravivo.http.HttpRequest(request), new com.dravivo.http.HttpContext(context))
    })
}
