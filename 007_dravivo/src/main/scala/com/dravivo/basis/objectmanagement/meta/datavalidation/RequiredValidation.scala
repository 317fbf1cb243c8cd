/*
 * Marks a value as required: an empty value fails, and any other value must have non-blank text.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel._
import com.dravivo.basis.value._
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class RequiredValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String)
  extends DataValidation(metaPrimitive, i18nMessageKey) {

  override def getValidationType(): ValidationType = REQUIRED

  /**
   * EmptyValue is rejected outright. Any other value is judged by StringUtils.isNotBlank applied
   * to the toString of its content.
   */
  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = value match {
    case EmptyValue => false
    case _ => StringUtils.isNotBlank(value.get.toString)
  }

}
