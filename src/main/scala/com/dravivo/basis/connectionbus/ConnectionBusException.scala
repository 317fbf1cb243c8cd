package com.dravivo.basis.connectionbus

import com.dravivo.systemwideinterfaces.DravivoException

/**
 * Checked exception of the connection bus: a request could not be carried out.
 */
class ConnectionBusException(message: String, cause: Throwable) extends DravivoException(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(Option(cause).map(_.toString).orNull, cause)
}
