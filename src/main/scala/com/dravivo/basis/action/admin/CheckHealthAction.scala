package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.m2ee.api.IMxRuntime
import org.json.JSONObject

import scala.util.control.NonFatal

/**
 * Whether the runtime is healthy: it runs and its database answers (a transaction is started, a
 * retrieval run in it, since the bus takes a connection only at its first statement, and the
 * transaction rolled back through the connection bus).
 */
class CheckHealthAction(component: LocalComponent, runtime: MxRuntime) extends RuntimeAdminAction("check_health", runtime) {

  override def call(params: JSONObject): JSONObject =
    if (runtime.getStatus != IMxRuntime.RuntimeState.RUNNING)
      new JSONObject().put("health", "unknown").put("diagnosis", "The runtime is not running.")
    else
      try {
        val context = component.createSystemContext()
        context.startTransaction()
        try {
          component.core.createXPathQuery("//System.XASInstance").setAmount(1).execute(context)
          if (!component.connectionBus.isTransactionAlive(context.getTransactionId))
            new JSONObject().put("health", "unhealthy").put("diagnosis", "The database does not keep a transaction open.")
          else new JSONObject().put("health", "healthy")
        } finally context.rollbackTransAction()
      } catch {
        case NonFatal(e) => new JSONObject().put("health", "unhealthy")
          .put("diagnosis", "The database does not answer: " + Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).toSeq.last.getMessage)
      }
}
