package com.dravivo.systemwideinterfaces.connectionbus.data

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** Data another user changes at the same time could not be changed (e.g. a row lock or version conflict). */
class ConcurrentModificationRuntimeException(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
