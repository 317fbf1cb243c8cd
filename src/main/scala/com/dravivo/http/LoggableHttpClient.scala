package com.dravivo.http

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.http.configuration.InternalProxyConfiguration
import com.dravivo.logging.ILogNode
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.util.EntityUtils

import scala.jdk.CollectionConverters._

/**
 * An Apache client that logs each request and its answer (URI at trace level) and reads each
 * response fully, giving the connection back to the pool.
 */
class LoggableHttpClient(logger: ILogNode, val client: CloseableHttpClient) extends AutoCloseable {

  def execute(request: HttpUriRequest): HttpResponseImpl = {
    if (logger.isTraceEnabled) logger.trace(s"Sending ${request.getMethod} ${request.getURI}")
    val response = client.execute(request)
    try {
      val status = response.getStatusLine
      val entity = Option(response.getEntity)
      val result = new HttpResponseImpl(
        status.getStatusCode,
        status.getReasonPhrase,
        status.getProtocolVersion.toString,
        HttpHeaders(response.getAllHeaders.toVector.map(h => h.getName -> h.getValue)),
        entity.map(EntityUtils.toByteArray),
        entity.flatMap(e => Option(ContentType.get(e))))
      if (logger.isTraceEnabled) logger.trace(s"Received ${status.getStatusCode} ${status.getReasonPhrase} for ${request.getMethod} ${request.getURI}")
      result
    } finally response.close()
  }

  override def close(): Unit = client.close()
}

/**
 * Clients shared by the calls with the same host, timeout, proxy and SSL context; a client not
 * used for cleanupAfterSeconds is closed and dropped at the next get.
 */
class LoggableHttpClientCache(builder: HttpClientBuilder, cleanupAfterSeconds: Int)(logger: ILogNode) {

  type Key = (String, Int, Option[InternalProxyConfiguration], Option[SslContext])

  private final class Entry(val client: LoggableHttpClient, @volatile var lastUsed: Long)

  private val clients = new ConcurrentHashMap[Key, Entry]()

  def get(key: Key): LoggableHttpClient = {
    val now = System.nanoTime()
    cleanup(now)
    val entry = clients.compute(key, (k: Key, existing: Entry) => {
      if (existing != null) {
        existing.lastUsed = now
        existing
      } else {
        val (host, timeout, proxy, sslContext) = k
        new Entry(builder.build(host, timeout, proxy, sslContext, logger), now)
      }
    })
    entry.client
  }

  private def cleanup(now: Long): Unit =
    clients.asScala.foreach { case (key, entry) =>
      var expired = false
      clients.computeIfPresent(key, (_: Key, e: Entry) =>
        if ((e eq entry) && now - e.lastUsed > cleanupAfterSeconds * 1000000000L) { expired = true; null } else e)
      if (expired) {
        if (logger.isDebugEnabled) logger.debug(s"Closing the HTTP client for ${key._1}, unused for $cleanupAfterSeconds seconds")
        entry.client.close()
      }
    }
}
