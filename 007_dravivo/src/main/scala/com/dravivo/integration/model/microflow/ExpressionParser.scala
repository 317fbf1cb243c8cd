/*
 * Holds a LocalComponent so that Mx expression strings can be parsed against it through
 * LanguageParser.
 */
package com.dravivo.integration.model.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression

case class ExpressionParser(component: LocalComponent) {

  def parse(expression: String): MxExpression = {
    LanguageParser.parseMxExpression(component, expression)
  }

}
