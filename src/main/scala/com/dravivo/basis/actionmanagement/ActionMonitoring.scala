package com.dravivo.basis.actionmanagement

import java.lang.ref.WeakReference

import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType

/**
 * Runs work of a request as a current execution of the runtime: the context is listed by the action
 * manager (admin action get_current_executions) while the work runs, and the work's name, kind and
 * duration are logged at trace level.
 */
object ActionMonitoring {

  def monitor[R](actionManager: ActionManager, logManager: ILogManager, context: IContext, name: String, executionType: ExecutionType)(work: => R): R = {
    val logger = logManager.getLogNode("ActionManager")
    val reference = new WeakReference[IContext](context)
    val start = System.nanoTime()
    actionManager.addExecutionContext(reference)
    try work
    finally {
      actionManager.removeExecutionContext(reference)
      if (logger.isTraceEnabled) logger.trace(s"Execution '$name' ($executionType) took ${(System.nanoTime() - start) / 1000000} ms.")
    }
  }
}
