package com.dravivo.modules.microflowengine.debugger.internal

import java.util.UUID

import com.dravivo.modules.microflowengine.debugger.{BreakpointInfo, Debugger, PausedMicroflow}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.Future

/**
 * The debugger of a runtime whose microflows run without the debugging engine: it is enabled
 * with a password and disabled, keeps the breakpoints of a session, and pauses no microflow.
 */
class StandaloneDebugger extends Debugger {

  @volatile private var password: Option[String] = None
  @volatile private var sessionActive = false
  @volatile private var breakpoints: List[BreakpointInfo] = Nil

  override def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedMicroflow] = {
    requireEnabled()
    sessionActive = true
    breakpoints = newBreakpoints.toList
    pausedMicroflows
  }

  override def stopSession(): Unit = {
    sessionActive = false
    breakpoints = Nil
  }

  override def pausedMicroflows: Iterable[PausedMicroflow] = Nil

  override def addBreakpoint(breakpointInfo: BreakpointInfo): Unit = {
    requireEnabled()
    breakpoints = breakpointInfo :: breakpoints
  }

  override def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult] =
    Future.failed(new DebuggerException("No microflow can be executed from the debugger: '" + flowName + "'."))

  override def shutdown(): Unit = disable()

  override def disable(): Unit = {
    stopSession()
    password = None
  }

  override def enable(password: String): Unit = {
    if (password == null || password.isEmpty) throw new DebuggerException("The debugger needs a password.")
    this.password = Some(password)
  }

  override def isEnabled: Boolean = password.isDefined

  override def isClientConnected: Boolean = sessionActive

  override def getNumberOfPausedMicroflows: Int = 0

  override def stepOver(debugId: UUID): Unit = noPausedMicroflow(debugId)

  override def stepInto(debugId: UUID): Unit = noPausedMicroflow(debugId)

  override def stepOut(debugId: UUID): Unit = noPausedMicroflow(debugId)

  override def continueFlow(debugId: UUID): Unit = noPausedMicroflow(debugId)

  private def requireEnabled(): Unit =
    if (!isEnabled) throw new DebuggerException("The debugger is not enabled.")

  private def noPausedMicroflow(debugId: UUID): Unit =
    throw new DebuggerException("No paused microflow with debug id " + debugId + ".")
}
