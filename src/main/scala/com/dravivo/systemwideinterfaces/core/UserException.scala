package com.dravivo.systemwideinterfaces.core

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * An error whose message is meant for the end user (for example, an object that no longer
 * exists). The category says what kind of error it is.
 */
class UserException(val category: UserException.ExceptionCategory, message: String, cause: Throwable)
    extends DravivoRuntimeException(message, cause) {

  def this(category: UserException.ExceptionCategory, message: String) = this(category, message, null)

  private var dataValidationFeedback: com.dravivo.core.objectmanagement.DataValidationInfo = _

  /** A failed data validation of an object (category DataValidation); its feedback goes to the client. */
  def this(dataValidationInfo: com.dravivo.core.objectmanagement.DataValidationInfo) = {
    this(UserException.ExceptionCategory.DataValidation, s"Data validation failed: $dataValidationInfo", null)
    dataValidationFeedback = dataValidationInfo
  }

  def getCategory(): UserException.ExceptionCategory = category

  /** The validation feedback of a DataValidation exception; null for other categories. */
  def getDataValidationFeedback(): com.dravivo.core.objectmanagement.DataValidationInfo = dataValidationFeedback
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
