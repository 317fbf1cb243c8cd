package com.dravivo.m2ee.appcontainer

import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.{AdminAction, AdminException, IAppContainer, IMxRuntime}
import com.dravivo.m2ee.appcontainer.server.handler.{EventSender, RuntimeHandler}
import org.json.JSONObject
import org.eclipse.jetty.server.{HttpConfiguration, HttpConnectionFactory, Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.util.thread.QueuedThreadPool

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * The container the runtime runs in. It serves two ports on the loopback address (or the host given):
 *  - the admin port: a POST of a JSON object {"action": name, "params": {...}} runs the admin or monitoring
 *    action of that name with those parameters and answers {"result": 0, "feedback": {...}}; a failing action
 *    answers {"result": code, "message": ..., "feedback": data}. With an admin password set, the request must
 *    carry it in the header X-Admin-Password.
 *  - the runtime port: every request goes to the runtime (its request handlers) through the RuntimeHandler
 *    servlet.
 */
class AppContainer(logManager: ILogManager, runtime: IMxRuntime, configuration: Configuration,
                   adminPassword: Option[String], sameSitePolicy: String) extends IAppContainer {

  private val logger: ILogNode = logManager.getLogNode("M2EE")
  private val actions = new ConcurrentHashMap[String, AdminAction]()
  private val monitoringActions = ConcurrentHashMap.newKeySet[String]()
  private var adminServer: Server = _
  private var runtimeServer: Server = _

  def getRuntime: IMxRuntime = runtime

  /** The SameSite attribute cookies of the runtime port get. */
  def getSameSitePolicy: String = sameSitePolicy

  override def registerAdminAction(action: AdminAction): Unit = {
    logger.trace(s"Registering admin action '${action.getName}'.")
    actions.put(action.getName, action)
  }

  override def registerMonitoringAction(action: AdminAction): Unit = {
    logger.trace(s"Registering monitoring action '${action.getName}'.")
    actions.put(action.getName, action)
    monitoringActions.add(action.getName)
  }

  def getActionNames: Set[String] = actions.keySet.asScala.toSet

  def isMonitoringAction(name: String): Boolean = monitoringActions.contains(name)

  /** Runs the action named name with params and gives the answer the admin port sends. */
  def callAction(name: String, params: JSONObject): JSONObject = {
    val answer = new JSONObject()
    Option(actions.get(name)) match {
      case None =>
        answer.put("result", 1).put("message", s"Action '$name' does not exist.")
      case Some(action) =>
        try {
          val feedback = action.call(if (params == null) new JSONObject() else params)
          answer.put("result", 0).put("feedback", if (feedback == null) new JSONObject() else feedback)
        } catch {
          case e: AdminException =>
            logger.debug(s"Action '$name' failed: ${e.getMessage}")
            answer.put("result", e.getErrorCode).put("message", String.valueOf(e.getMessage))
            if (e.getErrorData != null) answer.put("feedback", e.getErrorData)
            if (e.getCause != null) answer.put("cause", String.valueOf(e.getCause))
          case e: Exception =>
            logger.error(s"Action '$name' failed.", e)
            answer.put("result", 1).put("message", String.valueOf(e.getMessage)).put("cause", e.getClass.getName)
        }
    }
    answer
  }

  /** Starts the admin port; port 0 takes a free one. Gives the port it listens on. */
  def startAdminServer(host: String, port: Int): Int = synchronized {
    adminServer = new Server(new QueuedThreadPool(8, 1))
    val connector = new ServerConnector(adminServer)
    connector.setHost(host)
    connector.setPort(port)
    adminServer.addConnector(connector)
    val context = new ServletContextHandler()
    context.setContextPath("/")
    context.addServlet(new ServletHolder(new AdminServlet), "/*")
    adminServer.setHandler(context)
    adminServer.start()
    logger.info(s"Admin port listening on $host:${connector.getLocalPort}.")
    connector.getLocalPort
  }

  /** Starts the runtime port; port 0 takes a free one. Gives the port it listens on. */
  def startRuntimeServer(host: String, port: Int): Int = synchronized {
    val threadPool = new QueuedThreadPool(200, 8)
    runtimeServer = new Server(threadPool)
    val httpConfiguration = new HttpConfiguration()
    if (configuration != null) configuration.httpConfiguration = httpConfiguration
    val connector = new ServerConnector(runtimeServer, new HttpConnectionFactory(httpConfiguration))
    connector.setHost(host)
    connector.setPort(port)
    runtimeServer.addConnector(connector)
    val context = new ServletContextHandler()
    context.setContextPath("/")
    context.addServlet(new ServletHolder(new RuntimeHandler(this, logManager.getLogNode("M2EE"), threadPool)), "/*")
    runtimeServer.setHandler(context)
    EventSender.setInstance(new EventSender(runtime))
    runtimeServer.start()
    logger.info(s"Runtime port listening on $host:${connector.getLocalPort}.")
    connector.getLocalPort
  }

  def stop(): Unit = synchronized {
    Seq(runtimeServer, adminServer).filter(_ != null).foreach { server =>
      try server.stop()
      catch { case e: Exception => logger.warn("Stopping a port failed.", e) }
    }
    runtimeServer = null
    adminServer = null
    EventSender.setInstance(null)
  }

  private class AdminServlet extends HttpServlet {
    override def doPost(request: HttpServletRequest, response: HttpServletResponse): Unit = {
      response.setContentType("application/json")
      response.setCharacterEncoding("UTF-8")
      if (adminPassword.exists(p => p != request.getHeader("X-Admin-Password"))) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
        response.getWriter.write(new JSONObject().put("result", 1).put("message", "Wrong or missing admin password.").toString)
        return
      }
      val answer =
        try {
          val body = Using.resource(new InputStreamReader(request.getInputStream, StandardCharsets.UTF_8)) { reader =>
            val sb = new StringBuilder
            val buffer = new Array[Char](4096)
            var n = reader.read(buffer)
            while (n >= 0) { sb.appendAll(buffer, 0, n); n = reader.read(buffer) }
            sb.toString
          }
          val requestJson = new JSONObject(if (body.trim.isEmpty) "{}" else body)
          val name = requestJson.optString("action", "")
          val params = requestJson.optJSONObject("params")
          callAction(name, params)
        } catch {
          case e: org.json.JSONException =>
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST)
            new JSONObject().put("result", 1).put("message", s"The request is no JSON object: ${e.getMessage}")
        }
      response.getWriter.write(answer.toString)
    }
  }
}
