package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import org.json.JSONObject

/**
 * Runs the DDL commands the database needs (or creates the database when it does not exist yet);
 * after it, the runtime can be started again.
 */
class ExecuteDDLCommandsAction(runtime: MxRuntime) extends RuntimeAdminAction("execute_ddl_commands", runtime) {

  override def call(params: JSONObject): JSONObject = {
    runtime.executeDDLCommands()
    new JSONObject().put("status", runtime.getStatus.toString.toLowerCase)
  }
}
