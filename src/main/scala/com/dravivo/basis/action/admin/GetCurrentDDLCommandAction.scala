package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand
import org.json.JSONObject

/** The DDL command the connection bus is running now (or ran last), with its index in the run. */
class GetCurrentDDLCommandAction(runtime: MxRuntime, currentCommand: () => CurrentSQLCommand)
  extends RuntimeAdminAction("get_current_ddl_command", runtime) {

  override def call(params: JSONObject): JSONObject =
    Option(currentCommand()) match {
      case Some(command) => new JSONObject().put("index", command.index).put("command", command.command)
      case None => new JSONObject().put("index", -1)
    }
}
