/*
 * Lets the expression parser read microflow variables by passing each requested name on to the
 * scope's own getVariable.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.LanguageParser.VariableLookup
import com.dravivo.modules.microflowengine.microflow.Scope

case class MicroflowScopeVariableLookup(scope: Scope) extends VariableLookup {
  override def getVariable(name: String): Option[DravivoValue] = scope.getVariable(name)
}
