package com.dravivo.external.connector

import com.dravivo.basis.impl.JmxBeanRegistrar
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.servlet.http.HttpServletResponse
import scala.jdk.CollectionConverters._

/**
 * Routes the requests of the runtime port to the request handlers added under a path ("/rest/", "/ws/",
 * ...): the handler with the longest name that the request path starts with serves it, with the rest of the
 * path. A request no handler takes is answered 404.
 */
class MxRuntimeConnector(logManager: ILogManager, jmxBeanRegistrar: JmxBeanRegistrar) {
  private val logger: ILogNode = logManager.getLogNode("Connector")
  private val handlers = new ConcurrentHashMap[String, IRequestHandler]()
  private val requestCount = new AtomicLong()

  if (jmxBeanRegistrar != null)
    jmxBeanRegistrar.register("Connector", new ConnectorStatisticsMBean {
      override def getRequestHandlerNames: Array[String] = handlers.keySet.asScala.toArray.sorted
      override def getRequestCount: Long = requestCount.get
    })

  def addRequestHandler(handlerName: String, requestHandler: IRequestHandler): Unit = {
    logger.debug(s"Adding request handler '$handlerName'.")
    handlers.put(handlerName, requestHandler)
  }

  def removeRequestHandler(handlerName: String): Unit = handlers.remove(handlerName)

  def getRequestHandlerNames: Set[String] = handlers.keySet.asScala.toSet

  def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    requestCount.incrementAndGet()
    val path = Option(request.getResourcePath).getOrElse("/")
    val matching = handlers.asScala.filter { case (name, _) => path.startsWith(name) || (path + "/") == name }
    if (matching.isEmpty) {
      logger.debug(s"No request handler for '$path'.")
      response.setStatus(HttpServletResponse.SC_NOT_FOUND)
    } else {
      val (name, handler) = matching.maxBy(_._1.length)
      handler.handleRequest(request, response, path.substring(math.min(name.length, path.length)))
    }
  }

  def shutdown(): Unit = {
    handlers.clear()
    if (jmxBeanRegistrar != null) jmxBeanRegistrar.unregister("Connector")
  }
}

/** What the connector shows over JMX. */
trait ConnectorStatisticsMBean {
  def getRequestHandlerNames: Array[String]
  def getRequestCount: Long
}
