package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminException
import org.json.{JSONArray, JSONObject}

/**
 * The DDL commands the database needs before the runtime can use it: the initial commands of the
 * connection bus followed by those that synchronize the database with the model, as SQL text.
 */
class GetDDLCommandsAction(runtime: MxRuntime) extends RuntimeAdminAction("get_ddl_commands", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val commands =
      try runtime.getDDLCommandList
      catch {
        // The command lists exist once the connection bus has been initialized by a start.
        case _: NullPointerException =>
          throw new AdminException("The ConnectionBus is not initialized yet; start the runtime first.", getName, 1, null)
      }
    val array = new JSONArray()
    commands.forEach(command => array.put(command))
    new JSONObject().put("ddl_commands", array).put("count", commands.size)
  }
}
