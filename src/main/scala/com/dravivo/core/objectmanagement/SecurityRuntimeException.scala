package com.dravivo.core.objectmanagement

import com.dravivo.core.CoreRuntimeException

/** Thrown when the current context lacks the access rights for a read or a query. */
class SecurityRuntimeException(message: String, cause: Throwable) extends CoreRuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
