package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/** Opens the database manager window of the built-in HSQLDB database. */
class StartHsqldbGUIAction(runtime: MxRuntime) extends RuntimeAdminAction("start_hsqldb_gui", runtime) {

  override def call(params: JSONObject): JSONObject = {
    runtime.startHsqldbGUI()
    new JSONObject()
  }
}
