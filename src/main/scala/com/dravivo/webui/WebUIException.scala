package com.dravivo.webui

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** A request of the web client failed. */
class WebUIException(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
