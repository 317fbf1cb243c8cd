package com.dravivo.modules.microflowengine.actions

import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.microflow.Microflow

/**
 * The runtime form of one action of a microflow, as a MicroflowActionFactory builds it from the
 * model's action. What execute gives is stored in the output variable, if the action has one.
 */
trait MicroflowAction {

  /** What the microflow does when the action fails; set by the engine from the model's action. */
  var errorHandlingType: ModelErrorHandlingType = ModelErrorHandlingType.ROLLBACK

  def getName: String = getClass.getSimpleName

  /** The variables the action reads. */
  def getInputVariableNames: java.util.Set[String] = java.util.Collections.emptySet()

  /** The variable taking the action's result; empty for none. */
  def getOutputVariableName: String = ""

  /** The fixed settings of the action by name. */
  def getInputConstants: java.util.Map[String, AnyRef] = java.util.Collections.emptyMap()

  def execute(microflow: Microflow): Any
}
