package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** Lets the microflow engine take the model's microflows and the registered Java actions anew. */
class ReloadModelAction(runtime: MxRuntime) extends RuntimeAdminAction("reload_model", runtime) {

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    runtime.getMainComponent.microflowEngine.reload(runtime.getActionRegistry)
    new JSONObject()
  }
}
