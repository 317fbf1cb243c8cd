/*
 * Builds microflow actions for the workflows module. createMicroflowAction matches on the model
 * action's type and turns a ModelWorkflowCallAction into a WorkflowCallAction bound to the
 * module's controller. The companion's classes set lists the model action types this factory
 * handles.
 */
package com.dravivo.workflows.actions.microflow

import java.util

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.workflows.internal.WorkflowsModule
import com.dravivo.workflows.model.microflows.ModelWorkflowCallAction

import scala.collection.JavaConverters._

class WorkflowsMicroflowsActionFactory(workflowsModule: WorkflowsModule) extends MicroflowActionFactory {
  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
    // There is only one case, so any other model action type raises a MatchError.
    modelMicroflowAction match {
      case modelMicroflowAction: ModelWorkflowCallAction => createWorkflowCallAction(modelMicroflowAction)
    }

  private def createWorkflowCallAction(workflowCallAction: ModelWorkflowCallAction) =
    // The output variable name is kept only when getUseReturnVariable is true; otherwise None is
    // passed.
    new WorkflowCallAction(workflowsModule.controller,
      workflowCallAction.getWorkflow,
      workflowCallAction.getWorkflowContextVariable,
      if (workflowCallAction.getUseReturnVariable) Some(workflowCallAction.getOutputVariableName) else None
    )
}

object WorkflowsMicroflowsActionFactory {
  val classes: util.Set[Class[_ <: ModelMicroflowAction]] = Set[Class[_ <: ModelMicroflowAction]](
    classOf[ModelWorkflowCallAction]).asJava
}
