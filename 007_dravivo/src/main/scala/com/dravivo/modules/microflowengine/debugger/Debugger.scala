/*
 * Declares the debugger's operations: sessions started from breakpoint info, enabling with a
 * password, running a named flow asynchronously, and stepping or continuing a paused microflow by
 * its debug id.
 */
package com.dravivo.modules.microflowengine.debugger

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.modules.microflowengine.debugger.internal.DebuggerExecutionResult

import scala.concurrent.Future

trait Debugger {

  def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedMicroflow]
  def stopSession(): Unit

  def pausedMicroflows: Iterable[PausedMicroflow]

  def addBreakpoint(breakpointInfo: BreakpointInfo): Unit

  /**
   * The Future carries a success flag and an optional result value.
   */
  def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult]

  def shutdown(): Unit

  def disable(): Unit

  def enable(password: String): Unit

  def isEnabled: Boolean

  def isClientConnected: Boolean

  def getNumberOfPausedMicroflows: Int

  def stepOver(debugId: UUID): Unit

  def stepInto(debugId: UUID): Unit

  def stepOut(debugId: UUID): Unit

  def continueFlow(debugId: UUID): Unit

}
