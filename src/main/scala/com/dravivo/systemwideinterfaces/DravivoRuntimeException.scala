package com.dravivo.systemwideinterfaces

/**
 * Unchecked exception of the runtime.
 */
class DravivoRuntimeException(message: String, cause: Throwable) extends RuntimeException(message) {
  // without a cause, the cause stays unset, so that initCause may still give one
  if (cause != null) initCause(cause)
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(Option(cause).map(_.toString).orNull, cause)
  def this() = this(null, null)
}
