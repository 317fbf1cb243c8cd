package com.dravivo.webui.requesthandling

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}
import com.dravivo.util.Exceptions

/** Messages about the objects and changes a client sends, and the validation feedback of a failure. */
object RequestHandlingUtilImpl {

  def wrongObjectMessage(obj: IDravivoObject, message: String): String =
    s"$message (object ${obj.getId().toLong()} of '${obj.getType()}')"

  def wrongChangeMessage(obj: IDravivoObject, memberName: String, message: String): String =
    s"$message: member '$memberName' of object ${obj.getId().toLong()} of '${obj.getType()}'"

  /** The data validation feedback a failure carries (a UserException of category DataValidation among its causes). */
  def findValidationInfo(e: Throwable): Option[DataValidationInfo] =
    Option(Exceptions.findException(e, classOf[UserException]))
      .filter(_.getCategory() == UserException.ExceptionCategory.DataValidation)
      .flatMap(ue => Option(ue.getDataValidationFeedback()))
}
