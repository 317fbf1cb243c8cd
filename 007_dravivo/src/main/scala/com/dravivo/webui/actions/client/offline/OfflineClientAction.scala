/*
 * Handles an offline client request. Without a session it only sets status 460 or 401. With one,
 * it keeps the session alive and runs the subclass's handleRequest inside profiling and context
 * wrappers. It then writes the JSON result with status 200, or an empty object with status 560 if
 * parsing or handling throws an Exception.
 */
package com.dravivo.webui.actions.client.offline

import scala.util.Try

import spray.json.{JsObject, JsonParser}

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.actions.client.ClientAction2
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.requesthandling.helpers.{ContextHandling, ProfileHandling, SessionHandling}
import com.dravivo.webui.requesthandling.ClientContext

abstract class OfflineClientAction extends ClientAction2 with ContextHandling with SessionHandling with ProfileHandling {

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    getSessionFromRequestSafe(request) match {
      case None =>
        // 460: session was ended by a newer login, 401: no session at all
        val status = if (sessionKilledByNewLogin(request)) 460 else 401
        response.setStatus(status)

      case Some(session) =>
        profileRequest(jsonRequest, request, session) {
          session.keepAlive
          inContext(session, request, response) { context =>
            val (status, jsonResponse) =
              Try {
                // The org.json request is turned into text and parsed again with spray-json
                // because handleRequest takes a spray JsObject; asJsObject throws on non-object
                // input, which also ends in 560.
                val jsonString   = jsonRequest.toString()
                val jsonInput    = JsonParser(jsonString).asJsObject
                handleRequest(context, jsonInput)
              }.map((200, _))
                .recover {
                  // Only Exceptions map to 560; any other failure captured by Try is rethrown by
                  // get, so no status or result is written.
                  case _: Exception => (560, JsObject())
                }
                .get
            response.setStatus(status)
            resultWriter.generateJsResult(jsonResponse)
          }
        }
    }
  }

  protected def handleRequest(context: ClientContext, params: JsObject): JsObject

}
