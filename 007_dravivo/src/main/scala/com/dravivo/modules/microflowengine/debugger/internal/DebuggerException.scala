package com.dravivo.modules.microflowengine.debugger.internal

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class DebuggerException(errMessage: String) extends DravivoRuntimeException(errMessage) {
  /**
   * Fixed so serialized instances stay compatible across recompiles.
   */
  private final val serialVersionUID: Long = 8425459964684998613L
}
