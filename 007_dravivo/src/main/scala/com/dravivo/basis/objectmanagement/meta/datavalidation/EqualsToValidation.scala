/*
 * Passes when the attribute value equals the value that compareToValue computes for the same
 * object, compared with ==. An empty value always passes, so compareToValue is evaluated only for
 * set values.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{EmptyValue, DravivoValue}
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType.EQUALS_TO
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class EqualsToValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, val compareToValue: ValidationValue) extends DataValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String) {
  override def getValidationType(): ValidationType = EQUALS_TO

  override def isValidValue(context: IContext, dravivoObject: IDravivoObject, value: DravivoValue): Boolean = value match {
    case EmptyValue => true
    case anyOther =>
      val compareTo = compareToValue.evaluate(context, dravivoObject)
      anyOther == compareTo
  }

  /**
   * Exposes the compared operand so callers can see which values this validation depends on.
   */
  override def referencedValues: Set[ValidationValue] = Set(compareToValue)
}
