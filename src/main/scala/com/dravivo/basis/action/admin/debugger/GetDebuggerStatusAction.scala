package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.RuntimeAdminAction
import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** Whether the debugger is enabled, whether a client is connected and how many microflows it holds paused. */
class GetDebuggerStatusAction(runtime: MxRuntime) extends RuntimeAdminAction("get_debugger_status", runtime) {

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    val debugger = runtime.getMainComponent.debugger
    new JSONObject()
      .put("enabled", debugger.isEnabled)
      .put("client_connected", debugger.isClientConnected)
      .put("number_of_paused_microflows", debugger.getNumberOfPausedMicroflows)
  }
}
