package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** The runtime's state (created, starting..., running, stopped, ...) and how long it has been up. */
class RuntimeStatusAction(runtime: MxRuntime) extends RuntimeAdminAction("runtime_status", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val started = runtime.getStartupDateTime
    new JSONObject()
      .put("status", runtime.getStatus.toString.toLowerCase)
      .put("started", started.getTime)
      .put("uptime", System.currentTimeMillis() - started.getTime)
  }
}
