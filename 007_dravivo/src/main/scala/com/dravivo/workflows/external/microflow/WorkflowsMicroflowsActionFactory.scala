/*
 * Turns three workflow-specific microflow model actions into runnable microflow actions, wiring
 * each one with services from the shared WorkflowComponent. The companion object lists the model
 * types the factory handles. createMicroflowAction matches on the runtime type of the model action
 * and hands it to one builder per type. Each builder copies the model's settings into the
 * constructor of its runtime action.
 */
package com.dravivo.workflows.external.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.workflows.external.microflow.actions._
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.model.microflows._

object WorkflowsMicroflowsActionFactory {
  /**
   * Holds exactly the three model types that createMicroflowAction matches on.
   */
  val classes: Set[Class[_ <: ModelMicroflowAction]] = Set(
    classOf[ModelWorkflowCallAction],
    classOf[ModelSetTaskOutcomeAction],
    classOf[ModelOpenUserTaskAction]
  )
}

class WorkflowsMicroflowsActionFactory(workflowComponent: WorkflowComponent) extends MicroflowActionFactory {
  /**
   * The match has no default case, so any other ModelMicroflowAction subtype throws a MatchError
   * here.
   */
  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction = modelMicroflowAction match {
    case workflowCallAction: ModelWorkflowCallAction => createWorkflowCallAction(workflowCallAction)
    case setTaskOutcomeAction: ModelSetTaskOutcomeAction => createSetUserTaskOutcomeAction(setTaskOutcomeAction)
    case userTaskAction: ModelOpenUserTaskAction => createOpenUserTaskAction(userTaskAction)
  }

  private def createWorkflowCallAction(workflowCallAction: ModelWorkflowCallAction): WorkflowCallAction = {
    // The call action gets the core, the workflows controller and the backend, together with the
    // workflow and context variable taken from the model.
    new WorkflowCallAction(
      workflowComponent.core,
      workflowComponent.workflowsModule.controller,
      workflowComponent.workflowsModule.backend,
      workflowCallAction.getWorkflow,
      workflowCallAction.getWorkflowContextVariable,
      if (workflowCallAction.getUseReturnVariable) Some(workflowCallAction.getOutputVariableName) else None)
  }

  /**
   * Declared to return the general MicroflowAction rather than SetWorkflowTaskOutcomeAction.
   */
  def createSetUserTaskOutcomeAction(setTaskOutcomeAction: ModelSetTaskOutcomeAction): MicroflowAction = {
    new SetWorkflowTaskOutcomeAction(
      workflowComponent.core,
      workflowComponent.workflowsModule.taskService,
      setTaskOutcomeAction.getWorkflowTaskVariable,
      setTaskOutcomeAction.getOutcome
    )
  }

  def createOpenUserTaskAction(userTaskAction: ModelOpenUserTaskAction): OpenUserTaskAction = {
    new OpenUserTaskAction(workflowComponent.core, userTaskAction.getUserTaskVariable)
  }
}
