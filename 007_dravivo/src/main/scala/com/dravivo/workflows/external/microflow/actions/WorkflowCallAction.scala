/*
 * Microflow action that starts a named workflow: it reads one microflow variable as the workflow's
 * context object, instantiates the workflow through the controller under a freshly created system
 * context, hands it to the backend to trigger, and returns the new workflow instance as an object
 * the microflow can store.
 */
package com.dravivo.workflows.external.microflow.actions

import java.util

import com.dravivo.core.internal.ICore
import collection.JavaConverters._
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.workflows.engine.WorkflowController
import com.dravivo.workflows.external.{Backend, WorkflowContext}
import com.dravivo.workflows.external.runtimeintegration.{DravivoEntityInstance, DravivoWorkflowContext}
import com.dravivo.workflows.instance.WorkflowContextInstance
import com.dravivo.workflows.instance.domainmodel.WorkflowContextInstanceEntity
import com.dravivo.modules.microflowengine.MicroflowUtil.translateVariableValueToObj

class WorkflowCallAction (
  core: ICore,
  controller: WorkflowController,
  backend: Backend,
  workflowName: String,
  contextVariableName: String,
  outputVariableName: Option[String]) extends MicroflowAction {

  override def getName: String = "CallWorkflow"

  override def getInputVariableNames: util.Set[String] =
    Set(contextVariableName).asJava

  /**
   * With no output variable configured, the empty string is returned as the name.
   */
  override def getOutputVariableName: String = outputVariableName.getOrElse("")

  override def execute(microflow: Microflow): IDravivoObject = {
    val contextVar = microflow.getVariable(contextVariableName)

    // The variable's value is converted using the microflow's own context, not the system context
    // created below.
    val workflowContextInstance = new WorkflowContextInstance(
      new WorkflowContextInstanceEntity(
        DravivoEntityInstance.fromDravivoObject(
          microflow.getContext,
          translateVariableValueToObj(contextVar))))

    val systemContext = core.createSystemContext()

    val context: WorkflowContext = DravivoWorkflowContext.fromRuntimeContext(systemContext)

    val workflowInstance = controller.instantiateWorkflow(
      context,
      workflowName,
      workflowContextInstance)

    // Triggering happens after instantiation and before returning, so the returned object refers
    // to an instance already handed to the backend.
    backend.triggerWorkflow(context, workflowInstance)

    DravivoEntityInstance.getDravivoObject(workflowInstance.entityInstance)
  }
}
