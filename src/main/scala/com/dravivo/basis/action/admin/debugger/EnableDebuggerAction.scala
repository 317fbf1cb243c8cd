package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.RuntimeAdminAction
import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** Enables the microflow debugger; a client connects to it with the given password. */
class EnableDebuggerAction(runtime: MxRuntime) extends RuntimeAdminAction("enable_debugger", runtime) {

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    val password = requiredString(params, "password")
    runtime.getMainComponent.debugger.enable(password)
    new JSONObject().put("enabled", runtime.getMainComponent.debugger.isEnabled)
  }
}
