/*
 * Debugger run outcome: a success flag plus an optional result value.
 */
package com.dravivo.modules.microflowengine.debugger.internal

case class DebuggerExecutionResult(success: Boolean, result: Option[AnyRef])
