/*
 * Passes for empty values, and otherwise when the value's text is no longer than maxLength
 * characters.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value._

class LengthValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, val maxLength: Int) extends DataValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String) {
  override def getValidationType() = com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType.LENGTH

  override def isValidValue(context: com.dravivo.systemwideinterfaces.core.IContext, mxObject: com.dravivo.systemwideinterfaces.core.IDravivoObject, value: DravivoValue): Boolean = value match {
    case EmptyValue => true
    // Decimals are measured without trailing zeros or an exponent, so 12.500 counts as "12.5",
    // which is 4 characters.
    case DecimalValue(decimal) => decimal.stripTrailingZeros.toPlainString.length <= maxLength
    case anyOther => anyOther.get.toString.length <= maxLength
  }
}
