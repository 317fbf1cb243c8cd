/*
 * Ties a microflow structure to an optional condition expression and tests a running microflow
 * against it.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure;

class Breakpoint(core: ICore,
                 val microflowStructure: MicroflowStructure,
                 expression: MxExpression) {

  def evaluateExpression(microflow: Microflow): Boolean = {
    try {
      // A null expression makes the breakpoint unconditional, so it always matches.
      if (expression == null) {
        true
      } else {
        val v = expression.evaluate(microflow.getContext, microflow.getScopeVariables)
        // Only a result equal to true matches; false or a non-Boolean result gives false.
        if (v.equals(true)) {
          true
        } else {
          false
        }
      }
    } catch {
      // A MicroflowException is logged and counts as no match instead of propagating.
      case e: MicroflowException =>
        core.getLogger("MicroflowEngine").error("Failed to evaluate breakpoint expression [" + expression + "]")
        false
    }
  }

}
