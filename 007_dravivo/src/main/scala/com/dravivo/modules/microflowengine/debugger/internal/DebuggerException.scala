/*
 * Runtime exception for debugger errors that passes only its message to the parent.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

@SerialVersionUID(8425459964684998613L)
class DebuggerException(errMessage: String) extends DravivoRuntimeException(errMessage) {
}
