/*
 * Handles interrupt_request: it scans the runtime's current executions for the Context whose
 * execution id text equals the given request_id, then interrupts the thread marked on that
 * context.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

/** Interrupts the thread running the execution whose id (from get_current_executions) is given as "request_id". */
class InterruptRequestAction(runtime: MxRuntime) extends RuntimeAdminAction("interrupt_request", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val requestId = requiredString(params, "request_id")
    // Cleared references are skipped, and contexts that are not Context instances have no
    // execution id, so they never match.
    val target = runtime.getCurrentExecutions.iterator.flatMap(reference => Option(reference.get)).collectFirst {
      case c: Context if c.executionId.toString == requestId => c
    }
    target match {
      case Some(context) => new JSONObject().put("interrupted", context.interrupt())
      case None => throw new AdminException(s"No running request with id '$requestId'.", getName, 1, null)
    }
  }
}
