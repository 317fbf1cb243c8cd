package com.dravivo.basis.action.admin

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.MxRuntime
import org.json.{JSONArray, JSONObject}

/**
 * The actions running now, per context: its id (for interrupt_request), the user, whether it runs
 * in a transaction and the stack of actions (outermost first).
 */
class GetCurrentExecutions(runtime: MxRuntime) extends RuntimeAdminAction("get_current_executions", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val executions = new JSONArray()
    runtime.getCurrentExecutions.flatMap(reference => Option(reference.get)).foreach { context =>
      val execution = new JSONObject()
      context match {
        case c: Context => execution.put("request_id", c.executionId.toString)
        case _ =>
      }
      execution.put("user", Option(context.getSession()).map(_.getUserName()).orNull)
      execution.put("in_transaction", context.isInTransaction())
      val actions = new JSONArray()
      context.getActionStack().forEach(action => actions.put(String.valueOf(action.getMetaInfo())))
      execution.put("actions", actions)
      executions.put(execution)
    }
    new JSONObject().put("executions", executions).put("count", executions.length())
  }
}
