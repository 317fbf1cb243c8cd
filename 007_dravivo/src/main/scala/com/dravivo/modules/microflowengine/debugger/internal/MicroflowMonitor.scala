/*
 * Holds a microflow thread at a debugger break and resumes it when a debugger command arrives.
 * handleExecution asks the debugger whether to stop, marks the enclosing flows to step into, then
 * blocks on a semaphore. Each command (stepOver, stepInto, continue, stepOut) sets execution modes
 * or step-into flags on the microflows in the context's action stack. It then deregisters this
 * monitor and releases the semaphore. Because the paused thread is blocked, commands have to come
 * from another thread.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import java.util.UUID
import java.util.concurrent.Semaphore

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.logging.ILogNode
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl

import scala.collection.JavaConverters._
import scala.collection.mutable

class MicroflowMonitor(component: LocalComponent, val context: Context) {

  val id: UUID = UUID.randomUUID

  private val debugger = component.debugger.asInstanceOf[DebuggerImpl]

  /**
   * Starts with zero permits, so acquire blocks until a command calls release.
   */
  private val executionLock = new Semaphore(0)

  private val logger: ILogNode = component.core.getLogger("MicroflowDebugger")

  def handleExecution(): Unit = {
    if (debugger.isEnabled && debugger.handleMonitor(this)) {
      if (logger.isTraceEnabled) {
        logger.trace(s"Breaking on microflow action: ${this.getCurrentMicroflow.getCurrentlyExecutingMicroflowObject.getMetaInfo}")
      }
      // Marks every microflow on the stack except the innermost (last) one to step into.
      getMicroflows.init.foreach(_.setStepInto(true))
      // Blocks until a debugger command releases the lock
      executionLock.acquire()
    }
  }

  /**
   * Walks the stack from the innermost action outward and returns the first MicroflowImpl through
   * a non-local return. Throws NoSuchElementException when no microflow is present.
   */
  def getCurrentMicroflow: MicroflowImpl = {
    val actionStack = context.getActionStack
    actionStack.descendingIterator.asScala.foreach { action =>
      action match {
        case action: MicroflowImpl => return action
        case _ => {
          // Do nothing
        }
      }
    }
    throw new NoSuchElementException("Action stack does not contain a microflow")
  }

  def stepOver(): Unit = {
    setExecutionModeAndReleaseLock(ExecutionMode.STEP)
  }

  def stepInto(): Unit = {
    getCurrentMicroflow.setStepInto(true)
    setExecutionModeAndReleaseLock(ExecutionMode.STEP)
  }

  def continue(): Unit = {
    // Disable the stepping behaviour of this microflow for the parent flow calls
    getMicroflows.foreach(_.setStepInto(false))
    setExecutionModeAndReleaseLock(ExecutionMode.RUN)
  }

  def stepOut(): Unit = {
    // We step out by setting all current microflows to step, except for the current (innermost) microflow, which we set to run
    val flows = getMicroflows
    flows.foreach(_.setExecutionMode(ExecutionMode.STEP))
    // Order matters here: every flow is set to STEP first, and only then is the innermost one
    // overridden to RUN.
    flows.last.setExecutionMode(ExecutionMode.RUN)
    // Disable the stepping behaviour for the parent flow calls
    flows.init.lastOption foreach(_.setStepInto(false))
    // Skips setExecutionMode so that the per-flow modes set above are kept.
    deregisterMonitorAndReleaseLock()
  }

  private def setExecutionModeAndReleaseLock(executionMode: ExecutionMode): Unit = {
    setExecutionMode(executionMode)
    deregisterMonitorAndReleaseLock()
  }

  private def deregisterMonitorAndReleaseLock(): Unit = {
    // Deregisters before releasing, so the monitor is removed from the debugger before the paused
    // thread resumes.
    debugger.deregisterMonitor(this)
    executionLock.release()
  }

  private def setExecutionMode(executionMode: ExecutionMode): Unit = {
    getMicroflows foreach (_.setExecutionMode(executionMode))
  }

  private def getMicroflows: mutable.Buffer[MicroflowImpl] = {
    // Keeps the action stack's iteration order, so the last element is the innermost microflow
    // that stepOut relies on.
    context.getActionStack.asScala.collect { case e: MicroflowImpl => e }.toBuffer
  }

}
