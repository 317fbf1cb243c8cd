package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

/** A microflow action that starts a workflow for the object a variable holds, and may return the workflow. */
class ModelWorkflowCallAction(id: UUID, container: ModelElement) extends ModelMicroflowAction(id, container) {
  @ModelProperty(name = "Workflow")
  protected var workflow: String = _
  @ModelProperty(name = "WorkflowContextVariable")
  protected var workflowContextVariable: String = _
  @ModelProperty(name = "UseReturnVariable")
  protected var useReturnVariable: Boolean = _
  @ModelProperty(name = "OutputVariableName")
  protected var outputVariableName: String = _

  def getWorkflow: String = workflow
  def getWorkflowContextVariable: String = workflowContextVariable
  def getUseReturnVariable: Boolean = useReturnVariable
  def getOutputVariableName: String = outputVariableName
}

/** A microflow action that completes the workflow task a variable holds with the named outcome. */
class ModelSetTaskOutcomeAction(id: UUID, container: ModelElement) extends ModelMicroflowAction(id, container) {
  @ModelProperty(name = "WorkflowTaskVariable")
  protected var workflowTaskVariable: String = _
  @ModelProperty(name = "Outcome")
  protected var outcome: String = _

  def getWorkflowTaskVariable: String = workflowTaskVariable
  def getOutcome: String = outcome
}

/** A microflow action that opens the page of the user task a variable holds. */
class ModelOpenUserTaskAction(id: UUID, container: ModelElement) extends ModelMicroflowAction(id, container) {
  @ModelProperty(name = "UserTaskVariable")
  protected var userTaskVariable: String = _

  def getUserTaskVariable: String = userTaskVariable
}
