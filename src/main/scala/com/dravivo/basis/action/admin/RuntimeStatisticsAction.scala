/*
 * Builds the runtime_statistics answer from live readings: memory statistics, JVM thread counts
 * from the thread MX bean, the action manager's pool and queue counters, and the uptime in
 * milliseconds since the runtime's startup time.
 */
package com.dravivo.basis.action.admin

import java.lang.management.ManagementFactory

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import org.json.JSONObject

/** Memory, threads and the action manager's pools of the running runtime. */
class RuntimeStatisticsAction(runtime: MxRuntime, component: LocalComponent)
  extends RuntimeAdminAction("runtime_statistics", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val threads = ManagementFactory.getThreadMXBean
    val actionManager = component.actionManager
    // Each put reads its value at call time, so figures from different sources do not form one
    // snapshot; current_executions counts only executions whose reference is not yet cleared.
    new JSONObject()
      .put("memory", MemoryStatistics.get)
      .put("threads", new JSONObject()
        .put("count", threads.getThreadCount)
        .put("peak", threads.getPeakThreadCount)
        .put("daemon", threads.getDaemonThreadCount))
      .put("actions", new JSONObject()
        .put("active", actionManager.getActiveActionCount)
        .put("completed", actionManager.getCompletedActionCount)
        .put("queued", actionManager.getActionQueueSize)
        .put("pool_size", actionManager.getCurrentPoolSize)
        .put("largest_pool_size", actionManager.getLargestPoolSize)
        .put("scheduled", actionManager.getScheduledActionCount)
        .put("current_executions", runtime.getCurrentExecutions.count(_.get != null)))
      .put("uptime", System.currentTimeMillis() - runtime.getStartupDateTime.getTime)
  }
}
