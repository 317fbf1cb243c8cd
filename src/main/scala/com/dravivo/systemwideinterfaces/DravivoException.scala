/*
 * Checked exception; its auxiliary constructors pass null for a message or cause they do not take.
 */
package com.dravivo.systemwideinterfaces

/**
 * Checked exception of the runtime.
 */
class DravivoException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
  /**
   * The message is cause.toString, or null for a null cause.
   */
  def this(cause: Throwable) = this(Option(cause).map(_.toString).orNull, cause)
  def this() = this(null, null)
}
