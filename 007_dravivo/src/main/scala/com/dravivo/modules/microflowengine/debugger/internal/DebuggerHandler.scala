/*
 * Serves the microflow debugger's JSON-over-HTTP protocol. Each request body is parsed as a JSON
 * object and the X-Debugger-Authentication header is checked against the configured password.
 * Every action except session start must also carry the token issued by the most recent session
 * start. processJsonRequest sends the action name to the matching DebuggerImpl call and fills a
 * result object, which processRequest wraps with a numeric status and writes back. The session
 * token is the only state shared across requests: session start replaces it and session stop
 * clears it.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import java.io.Writer
import java.nio.charset.Charset
import java.util.UUID

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.modules.microflowengine.debugger.{BreakpointInfo, PausedMicroflow}
import com.dravivo.modules.microflowengine.debugger.DebuggerConstants._
import com.dravivo.modules.microflowengine.debugger.internal.DebuggerJSONGenerator.{createEventObject, createDravivoObject, createPausedMicroflowObject}
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.using.Using
import org.apache.commons.codec.binary.Base64
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._

class DebuggerHandler(component: LocalComponent, debugger: DebuggerImpl, password: String) extends RequestHandler {

  private val debuggerLogger: ILogNode = component.core.getLogger("MicroflowDebugger")
  /**
   * Encoded once at construction, so each request only compares strings; the header must carry the
   * Base64 of the password's UTF-8 bytes.
   */
  private val base64Password = new String(Base64.encodeBase64(password.getBytes("UTF-8")), "UTF-8")
  /**
   * Null until a session starts and after it stops; volatile so a token set by one request thread
   * is seen by the next.
   */
  @volatile private var sessionToken: UUID = _

  protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    response.setContentType("application/json")
    response.setCharacterEncoding("UTF-8")
    val responseObject: JSONObject = new JSONObject()
    val jsonString: String = IOUtils.toString(request.getInputStream, Charset.forName("UTF-8"))
    // Stays "(unknown)" if authentication or JSON parsing fails, so the final trace line still
    // names something.
    var actionName: String = "(unknown)"
    try {
      authenticate(request)
      val jsonRequest: JSONObject = new JSONObject(jsonString)
      actionName = jsonRequest.getString(ACTION)
      // START_SESSION is the one action accepted without a token, since it is what issues the
      // token.
      if (actionName != START_SESSION) {
        validateSessionToken(jsonRequest)
      }
      if (debuggerLogger.isTraceEnabled) {
        debuggerLogger.trace("Incoming debugger request: " + jsonString)
      } else if (debuggerLogger.isDebugEnabled) {
        debuggerLogger.debug("Incoming debugger request for action: " + actionName)
      }
      val result = new JSONObject
      responseObject.put(RESULT, result)
      // PARAMS is required for every action, including ones that read nothing from it; if it is
      // absent, getValue throws a DebuggerException, giving status 2.
      processJsonRequest(request, getValue(PARAMS, jsonRequest.optJSONObject), actionName, result)
      responseObject.put(STATUS, 0)
      response.setStatus(200)
    } catch {
      // Nothing has been put into responseObject yet, so the 401 response body is "{}".
      case _: AuthenticationRuntimeException =>
        debuggerLogger.info("Unauthorized debugger request from [" + getSource(request) + "].")
        response.setStatus(401)
      // Status 2 marks errors raised deliberately by the debugger and is not logged; status 1
      // marks any other failure, which is logged with its stack trace. The HTTP status is left
      // unset in both cases.
      case ex: DebuggerException =>
        responseObject.put(STATUS, 2)
        responseObject.put(MESSAGE, ex.getMessage)
      case ex: Exception =>
        debuggerLogger.error(ex.getMessage, ex)
        responseObject.put(STATUS, 1)
        responseObject.put(MESSAGE, ex.getMessage)
    }
    // The body is written on every path, so the client always receives a JSON object.
    Using.using(response.getWriter) { writer: Writer =>
      val responseText = responseObject.toString
      debuggerLogger.trace("Sending response for '" + actionName + "' action: " + responseText)
      writer.write(responseText)
    }
  }

  private def validateSessionToken(jsonRequest: JSONObject): Unit = {
    try {
      // Before any session, or after a stop, sessionToken is null and no parsed UUID can equal it,
      // so every token is rejected.
      if (UUID.fromString(jsonRequest.getString(SESSION_TOKEN)) != sessionToken) {
        throw new DebuggerException("Invalid session token.")
      }
    } catch {
      // A missing or malformed token, and the mismatch raised just above, all end here as a
      // DebuggerException.
      case ex: Exception =>
        throw new DebuggerException("Could not read session token: " + ex.getMessage)
    }
  }

  private def getSource(request: IMxRuntimeRequest): String = {
    var sb: String = "Source-IP: " + request.getRemoteAddr
    // X-Forwarded-For is appended only when present; User-Agent is always appended, even when the
    // header is absent.
    if (request.getHeader("X-Forwarded-For") != null) {
      sb += ", X-Forwarded-For: " + request.getHeader("X-Forwarded-For")
    }
    sb += ", User-Agent: " + request.getHeader("User-Agent")
    sb
  }

  private def processJsonRequest(request: IMxRuntimeRequest, params: JSONObject, action: String, result: JSONObject): Unit = {
    action match {
      case START_SESSION =>
        val message: String = "Debugging session started from [" + getSource(request) + "]."
        if (component.configuration.isInDevelopment) {
          debuggerLogger.debug(message)
        } else {
          debuggerLogger.info(message)
        }
        // A new random token replaces any earlier one, so a client that still holds the previous
        // token is rejected from now on.
        sessionToken = UUID.randomUUID
        // BREAKPOINTS must be present; array entries that are not JSON objects are silently
        // skipped by collect.
        val breakpoints = getValue(BREAKPOINTS, params.optJSONArray).asScala.collect({ case jo: JSONObject => getBreakpointInfo(jo) })
        val pausedFlows: Iterable[PausedMicroflow] = debugger.startSession(breakpoints)
        result.put(SESSION_TOKEN, sessionToken)
        result.put(RUNTIME_VERSION, com.dravivo.core.conf.RuntimeVersion.getImplementationVersion)
        result.put(PROJECT_ID, component.runtime.getModelProjectStore.getProject.getId)
        result.put(PAUSED_MICROFLOWS, new JSONArray(pausedFlows.map(createPausedMicroflowObject).asJavaCollection))
      case STOP_SESSION =>
        val message: String = "Debugging session stopped from [" + getSource(request) + "]."
        if (component.configuration.isInDevelopment) {
          debuggerLogger.debug(message)
        } else {
          debuggerLogger.info(message)
        }
        // Cleared before the debugger is stopped, so no later non-start request passes validation.
        sessionToken = null
        debugger.stopSession()
      case GET_PAUSED_MICROFLOWS =>
        val pausedMicroflows: Iterable[PausedMicroflow] = debugger.pausedMicroflows
        result.put(PAUSED_MICROFLOWS, new JSONArray(pausedMicroflows.map(createPausedMicroflowObject).asJavaCollection))
      case ADD_BREAKPOINT =>
        debugger.addBreakpoint(getBreakpointInfo(params))
      case REMOVE_BREAKPOINT =>
        debugger.removeBreakpoint(getId(params, OBJECT_ID))
      case EXECUTE =>
        val microflowName: String = getValue(MICROFLOW_NAME, params.optString)
        debugger.execute(component.core.createSystemContext, microflowName)
      case POLL_EVENTS =>
        val events = debugger.getEventPusher.pollEvents
        val eventsJsonList = events.asScala.map(createEventObject)
        // Events are stored under a literal "events" key rather than a shared constant.
        result.put("events", eventsJsonList.asJavaCollection)
      case GET_LIST =>
        val objectArray: JSONArray = new JSONArray
        val debugId: UUID = getId(params, DEBUG_ID)
        val objectList: List[IDravivoObject] = debugger.getList(debugId, getValue(VARIABLE_NAME, params.optString))
        // Objects are serialized without members and without a debug context; the current
        // microflow name is looked up again for each object.
        objectList foreach { (mxObject: IDravivoObject) =>
             val microflowName = debugger.getMonitor(debugId).getCurrentMicroflow.getName
             objectArray.put(createDravivoObject(mxObject, null, createMembers = false, microflowName))
           }
        result.put(OBJECTS, objectArray)
      case GET_OBJECT_FROM_LIST =>
        val debugId: UUID = getId(params, DEBUG_ID)
        // Unlike GET_LIST, this serializes the full object with members, using the debug context
        // of the paused flow that debugId identifies.
        val dravivoObject: JSONObject = createDravivoObject(debugger.getMxObjectFromList(debugId, getValue(VARIABLE_NAME, params.optString), getValue[Integer](INDEX, params.optInt(_))), debugger.getDebugContext(debugId), true, debugger.getMonitor(debugId).getCurrentMicroflow.getName)
        result.put(OBJECT, dravivoObject)
      case GET_OBJECT =>
        val debugId: UUID = getId(params, DEBUG_ID)
        val dravivoObject: JSONObject = createDravivoObject(debugger.getMxObject(debugId, getValue(VARIABLE_NAME, params.optString)), debugger.getDebugContext(debugId), true, debugger.getMonitor(debugId).getCurrentMicroflow.getName)
        result.put(OBJECT, dravivoObject)
      case STEP_OVER =>
        debugger.stepOver(getId(params, DEBUG_ID))
      case STEP_INTO =>
        debugger.stepInto(getId(params, DEBUG_ID))
      case STEP_OUT =>
        debugger.stepOut(getId(params, DEBUG_ID))
      case CONTINUE =>
        debugger.continueFlow(getId(params, DEBUG_ID))
      case _ =>
        throw new DebuggerException("Unknown action: " + action)
    }
  }

  /**
   * The id is read as a string and parsed; a malformed value becomes a DebuggerException that
   * names the offending string.
   */
  private def getId(params: JSONObject, idName: String): UUID = {
    val id: String = getValue(idName, params.optString)
    try UUID.fromString(id) catch {
      case ex: IllegalArgumentException =>
        throw new DebuggerException("Invalid id: " + id)
    }
  }

  private def authenticate(request: IMxRuntimeRequest): Unit = {
    val base64RequestPassword: String = request.getHeader("X-Debugger-Authentication")
    // Scala's == handles null, so a request without the header fails here and does not throw a
    // NullPointerException.
    if (!(base64Password == base64RequestPassword)) {
      throw new AuthenticationRuntimeException("Authentication failed")
    }
  }

  /**
   * optgetT is one of JSONObject's opt accessors, which return null for an absent key; a null
   * value is reported as a missing property.
   */
  private def getValue[T](property: String, optgetT: String => T): T = {
    val value: T = optgetT(property)
    if (value != null) {
      value
    } else {
      throw new DebuggerException("Missing property: " + property)
    }
  }

  private def getBreakpointInfo(jsonObject: JSONObject): BreakpointInfo = {
    // Microflow name, object id and condition are all required; the object id must also parse as a
    // UUID.
    new BreakpointInfo(getValue(MICROFLOW_NAME, jsonObject.optString), getId(jsonObject, OBJECT_ID), getValue(CONDITION, jsonObject.optString))
  }
}
