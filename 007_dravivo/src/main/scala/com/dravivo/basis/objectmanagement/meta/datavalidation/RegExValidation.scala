/*
 * Validates a value by matching its string form against a regular expression. An empty value is
 * accepted without matching.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel._
import com.dravivo.basis.value._
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.util.regex.Pattern

class RegExValidation(
    metaPrimitive: MetaPrimitive,
    i18nMessageKey: String,
    val regexExpression: String
) extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = REGEX

  /**
   * Pattern.matches requires the whole string to match and compiles the expression on every call.
   * For example, "a+" accepts "aaa" but rejects "aab".
   */
  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = value match {
    case EmptyValue => true
    case _          => Pattern.matches(regexExpression, value.get.toString)
  }

}
