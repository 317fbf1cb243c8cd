package com.dravivo.webui.requesthandling.helpers

import com.dravivo.basis.session.{PersistentSession, UserSession}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{IncomingChange, OutgoingState, ResultSerializer}
import com.dravivo.webui.requesthandling.{ClientContext, ConcurrentModificationUtil}
import org.json.JSONObject
import spray.json.{JsObject, JsString}

import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The session of a client request: the one its cookie XASSESSIONID names, a stored System.Session (see
 * PersistentSession), which every node of a cluster knows.
 */
trait SessionHandling {
  protected val webUI: WebUI

  protected def getSessionFromRequest(request: IMxRuntimeRequest): Option[UserSession] =
    SessionHandling.sessionId(request).flatMap { id =>
      val component = webUI.getRuntime.getMainComponent
      val context = component.createSystemContext()
      component.core.createXPathQuery("//System.Session[SessionId = $id]").setVariable("id", id.toString).execute(context).asScala.headOption
        .map(sessionObject => new PersistentSession(component, sessionObject))
    }

  /** As getSessionFromRequest; a session that cannot be read counts as none (and is logged). */
  protected def getSessionFromRequestSafe(request: IMxRuntimeRequest): Option[UserSession] =
    Try(getSessionFromRequest(request)).recover { case e: Exception =>
      webUI.getLogger().warn("Could not read the session of a request.", e)
      None
    }.get

  /**
   * Whether the session of the request was ended because its user logged in anew. Sessions of this runtime end by
   * logout or time-out only (a user may hold several), so no session was ended that way.
   */
  protected def isSessionKilledByNewLogin(request: IMxRuntimeRequest): Boolean = false

  protected def sessionKilledByNewLogin(request: IMxRuntimeRequest): Boolean = isSessionKilledByNewLogin(request)
}

object SessionHandling {
  val Cookie = "XASSESSIONID"

  /** The session id the request's cookie gives, when it is a well-formed id. */
  def sessionId(request: IMxRuntimeRequest): Option[UUID] =
    Option(request.getHttpServletRequest).flatMap(r => Option(r.getCookies)).toSeq.flatten
      .find(_.getName == Cookie).flatMap(c => Try(UUID.fromString(c.getValue.trim)).toOption)
}

/** Logs how long the requests of a session take (at trace level of the log node "WebUI"). */
trait ProfileHandling {
  protected val webUI: WebUI

  protected def profileRequest[T](jsonRequest: JSONObject, request: IMxRuntimeRequest, session: UserSession)(body: => T): T = {
    val start = System.nanoTime()
    try body
    finally {
      val logger = webUI.getLogger()
      if (logger.isTraceEnabled)
        logger.trace(s"Request '${jsonRequest.optString("action")}' of '${session.getUserName()}' took ${(System.nanoTime() - start) / 1000000} ms.")
    }
  }
}

/**
 * Runs a client request in a new client context of the session: a transaction the request started is committed when
 * it ends, rolled back when it fails.
 */
trait ContextHandling {
  protected val webUI: WebUI

  protected def core = webUI.getCore

  protected def inContext(session: UserSession, request: IMxRuntimeRequest, response: IMxRuntimeResponse)(f: ClientContext => Unit): Unit = {
    val context = new ClientContext(session)
    try {
      f(context)
      context.endTransaction()
    } catch {
      case e: Throwable =>
        context.rollbackTransAction()
        throw e
    }
  }

  /** The parameters of the request ("params"), or none. */
  protected def getParams(jsonRequest: JSONObject): JSONObject = Option(jsonRequest.optJSONObject("params")).getOrElse(new JSONObject())
}

/** The state an answer sends: the objects the client context holds once the request's work has run. */
trait StateHandling {
  protected def withState[T](requestedObjects: Seq[IDravivoObject], incomingChanges: Seq[IncomingChange], context: ClientContext)(body: => T): (T, OutgoingState) = {
    val result = body
    (result, OutgoingState(requestedObjects ++ context.state().retrieveFromState, incomingChanges))
  }
}

/** The status and message a failed client request answers with. */
object ExceptionHandling {
  /** An error for the user (560, its message), a concurrent change (560), another error (500, logged). */
  def processException(webUI: WebUI, context: Option[ClientContext], exception: Exception, resultWriter: ResultSerializer): Int = {
    val userException = Option(com.dravivo.util.Exceptions.findException(exception, classOf[UserException]))
    var concurrent: Option[String] = None
    val handled = ConcurrentModificationUtil.handleConcurrentModificationException(exception, message => concurrent = Some(message))
    (userException, handled) match {
      case (Some(ue), _) =>
        resultWriter.generateJsResult(JsObject("message" -> JsString(String.valueOf(ue.getMessage))))
        560
      case (None, true) =>
        resultWriter.generateJsResult(JsObject("message" -> JsString(concurrent.getOrElse(""))))
        560
      case _ =>
        webUI.getLogger().error(s"A client request failed${context.map(c => s" (user ${c.getSession().getUserName()})").getOrElse("")}.", exception)
        resultWriter.generateJsResult(JsObject("message" -> JsString("An error occurred while handling the request.")))
        500
    }
  }
}
