package com.dravivo.core

/** Checked exception of the core: an action or a call to the core failed. */
class CoreException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(Option(cause).map(_.toString).orNull, cause)
}
