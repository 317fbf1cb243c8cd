package com.dravivo.languages

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.mxexpressions.MxExpression

/**
 * Parses the texts of the model's expression language.
 */
object LanguageParser {

  /** Resolves the variable names of an expression. */
  trait VariableLookup {
    def getVariable(name: String): Option[DravivoValue]
  }

  /** The expression the text gives; a syntax error is a DravivoRuntimeException naming the position. */
  def parseMxExpression(component: LocalComponent, text: String): MxExpression = MxExpression.parse(text)
}
