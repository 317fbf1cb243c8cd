package com.dravivo.modules.microflowengine.debugger.internal

/** How a microflow runs while a debugger is connected: on (RUN) or stopping before each object (STEP). */
sealed abstract class ExecutionMode

object ExecutionMode {
  case object RUN extends ExecutionMode
  case object STEP extends ExecutionMode
}
