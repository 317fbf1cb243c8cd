package com.dravivo.core

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** Unchecked exception thrown by the core (for example on an unknown or non-persistable entity). */
class CoreRuntimeException(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(Option(cause).map(_.toString).orNull, cause)
}
