package com.dravivo.systemwideinterfaces.core

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * An error whose message is meant for the end user (for example, an object that no longer
 * exists). The category says what kind of error it is.
 */
class UserException(val category: UserException.ExceptionCategory, message: String, cause: Throwable)
    extends DravivoRuntimeException(message, cause) {

  def this(category: UserException.ExceptionCategory, message: String) = this(category, message, null)
}

object UserException {

  sealed trait ExceptionCategory

  object ExceptionCategory {
    /** An error raised by the application itself. */
    case object Custom extends ExceptionCategory
    /** Data that fails validation. */
    case object DataValidation extends ExceptionCategory
  }
}
