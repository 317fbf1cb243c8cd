package com.dravivo.webui.actions.client

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.jsonserialization.ResultSerializer
import org.json.JSONObject

/** An action of the client protocol that handles its request itself: it sets the status and writes its result parts. */
trait ClientAction2 {
  def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit
}
