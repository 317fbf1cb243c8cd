package com.dravivo.webui.internal

import com.dravivo.basis.action.user.LoginActionHandlerImpl
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.actions.client._
import com.dravivo.webui.actions.client.offline.SelectiveSyncAction
import com.dravivo.webui.jsonserialization.{OutgoingState, ResultSerializer}
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.helpers._
import org.json.{JSONException, JSONObject}
import spray.json.{JsNumber, JsObject, JsString}

import java.nio.charset.StandardCharsets
import javax.servlet.http.Cookie
import java.util.concurrent.ThreadLocalRandom
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The request handler of the web UI (under WebUI.PATH): a POST of {"action": name, "params": {...}} with the session
 * cookie XASSESSIONID runs the client action of that name and answers the JSON object its parts make (status 200, or
 * the status the action sets). The actions:
 *  - retrieve_by_xpath {queryId, constraint?, context?, options: {offset, amount, sort?}}: RetrieveByQueryAction
 *  - retrieve_by_microflow {queryId, params, paging?}: RetrieveByMicroflowAction
 *  - execute_microflow_async {microflow, params}: runs the microflow as a background job, answers {"asyncid": id}
 *  - poll_background_job {asyncid}: PollBackgroundJobAction
 *  - selective_sync: SelectiveSyncAction, which reads "guids" and "changes" beside "action" (not under "params")
 * The answers of the retrieve actions carry the objects of the client's state under "objects".
 */
class XASRequestHandler(webUI: WebUI) extends RequestHandler {

  private lazy val actions: Map[String, ClientAction2] = {
    val core = webUI.getCore
    Map(
      "login" -> new LoginAction(webUI),
      "logout" -> new LogoutAction(webUI),
      "retrieve_by_xpath" -> new FunctionClientAction(webUI, new RetrieveByQueryAction(webUI, core)),
      "retrieve_by_microflow" -> new FunctionClientAction(webUI, new RetrieveByMicroflowAction(webUI, core)),
      "execute_microflow_async" -> new FunctionClientAction(webUI, new ExecuteMicroflowAsync(webUI)),
      "poll_background_job" -> new PollBackgroundJobAction(webUI),
      "selective_sync" -> new SelectiveSyncAction(webUI)
    )
  }

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    response.setContentType("application/json")
    response.setCharacterEncoding("UTF-8")
    val resultWriter = new ResultSerializer
    if (!"POST".equalsIgnoreCase(request.getMethod)) response.setStatus(405)
    else {
      val jsonRequest =
        try Some(new JSONObject(new String(request.getInputStream.readAllBytes(), StandardCharsets.UTF_8)))
        catch { case _: JSONException => None }
      jsonRequest match {
        case None =>
          response.setStatus(400)
          resultWriter.generateJsResult(JsObject("message" -> JsString("The request is no JSON object.")))
        case Some(json) => actions.get(json.optString("action", "")) match {
          case None =>
            response.setStatus(400)
            resultWriter.generateJsResult(JsObject("message" -> JsString(s"Unknown action '${json.optString("action", "")}'.")))
          case Some(action) =>
            response.setStatus(200)
            action.execute(json, resultWriter, request, response)
        }
      }
    }
    response.getWriter.write(resultWriter.result.compactPrint)
  }
}

/**
 * A client action given as a function of the client context and the request's parameters, run in the request's session:
 * Right is the answer (status 200), Left the status; the objects of the client's state, the data validations and the
 * feedback go with either.
 */
class FunctionClientAction(val webUI: WebUI, action: (ClientContext, JSONObject) => Either[Int, JsObject])
  extends ClientAction2 with SessionHandling with ProfileHandling with ContextHandling with StateHandling with FeedbackHandling {

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit =
    getSessionFromRequest(request) match {
      case None => response.setStatus(401)
      case Some(session) => profileRequest(jsonRequest, request, session) {
        session.keepAlive()
        inContext(session, request, response) { context =>
          try {
            val (result, state) = withState(Seq.empty, Seq.empty, context)(action(context, getParams(jsonRequest)))
            response.setStatus(result.left.getOrElse(200))
            resultWriter.generateJsResult(result.getOrElse(JsObject.empty))
            OutgoingState.write(webUI, context, resultWriter, state)
          } catch {
            case e: Exception => response.setStatus(ExceptionHandling.processException(webUI, Some(context), e, resultWriter))
          }
          writeValidationsAndFeedback(webUI.getDecimalMathContext, context, resultWriter)
        }
      }
    }
}

/** Signs a user in through the core's login with the request's parameters and sets the new session's cookie. */
class LoginAction(val webUI: WebUI) extends ClientAction2 with ContextHandling {

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit =
    Try(new LoginActionHandlerImpl(webUI.getRuntime.getMainComponent, getParams(jsonRequest).toMap.asScala.toMap).executeAction()) match {
      case Success(session) =>
        response.getHttpServletResponse.addCookie(LoginAction.cookie(session.getId().toString, -1))
        resultWriter.generateJsResult(JsObject("username" -> JsString(session.getUserName())))
      case Failure(e) =>
        response.setStatus(401)
        resultWriter.generateJsResult(JsObject("message" -> JsString(String.valueOf(e.getMessage))))
    }
}

object LoginAction {
  /** The session cookie of the web UI's requests, kept for maxAge seconds (-1: until the browser closes, 0: deleted). */
  def cookie(value: String, maxAge: Int): Cookie = {
    val cookie = new Cookie(SessionHandling.Cookie, value)
    cookie.setPath("/")
    cookie.setHttpOnly(true)
    cookie.setMaxAge(maxAge)
    cookie
  }
}

/** Ends the session of the request's cookie (its System.Session is deleted) and deletes the cookie. */
class LogoutAction(val webUI: WebUI) extends ClientAction2 with SessionHandling {

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit =
    getSessionFromRequest(request) match {
      case None => response.setStatus(401)
      case Some(session) =>
        webUI.getCore.logout(session)
        response.getHttpServletResponse.addCookie(LoginAction.cookie("", 0))
    }
}

/** Runs a microflow of the model as a background job of the client's session; the client polls it by the id answered. */
class ExecuteMicroflowAsync(webUI: WebUI) extends ((ClientContext, JSONObject) => Either[Int, JsObject]) {

  override def apply(context: ClientContext, params: JSONObject): Either[Int, JsObject] = {
    val name = params.getString("microflow")
    webUI.getMicroflow(name) match {
      case None => Left(404)
      case Some(microflow) if !ExecuteMicroflowUtil.isAuthorized(webUI, context, microflow) => Left(403)
      case Some(_) =>
        val core = webUI.getCore
        val jobContext = new ClientContext(context.getSession())
        val parameters = ExecuteMicroflowUtil.parseParameters(core, context, name, params.optJSONObject("params"))
        val asyncId = ThreadLocalRandom.current().nextLong(1, Long.MaxValue)
        webUI.getBackgroundJobRegistry.execute(asyncId, () => Future {
          try core.execute(jobContext, name, parameters.asJava)
          finally jobContext.endTransaction()
        }(ExecutionContext.global), Seq.empty)(jobContext)
        Right(JsObject("asyncid" -> JsNumber(asyncId)))
    }
  }
}
