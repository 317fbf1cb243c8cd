/*
 * Handles disable_debugger: once the runtime runs, it disables the main component's debugger and
 * reports the enabled flag as read afterwards.
 */
package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.RuntimeAdminAction
import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** Disables the microflow debugger; paused microflows go on. */
class DisableDebuggerAction(runtime: MxRuntime) extends RuntimeAdminAction("disable_debugger", runtime) {

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    runtime.getMainComponent.debugger.disable()
    new JSONObject().put("enabled", runtime.getMainComponent.debugger.isEnabled)
  }
}
