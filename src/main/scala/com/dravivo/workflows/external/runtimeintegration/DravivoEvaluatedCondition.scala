package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.workflows.definition.activities.FlowValue

/** The result of a system task's microflow, matched against the values of the task's outgoing flows. */
class DravivoEvaluatedCondition(value: DravivoValue) {
  def matches(flowValue: FlowValue): Boolean = (flowValue, value.get) match {
    case (FlowValue.NoValue, null) => true
    case (FlowValue.NoValue, _) => false
    case (FlowValue.BooleanValue(expected), actual: java.lang.Boolean) => expected == actual.booleanValue
    case (FlowValue.EnumerationValue(expected), actual: IMetaEnumValue) => expected == actual.getIdentifier
    case (FlowValue.EnumerationValue(expected), actual: String) => expected == actual
    case _ => false
  }
}
