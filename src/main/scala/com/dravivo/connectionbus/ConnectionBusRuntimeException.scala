package com.dravivo.connectionbus

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * Unchecked failure inside the connection bus: a request, mapping or synchronization step that
 * cannot go on. Callers give a message, a cause, or both.
 */
class ConnectionBusRuntimeException(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause) {

  def this(message: String) = this(message, null)

  /** The message is that of the cause, as with the wrapped checked exceptions. */
  def this(cause: Throwable) = this(if (cause == null) null else cause.toString, cause)
}
