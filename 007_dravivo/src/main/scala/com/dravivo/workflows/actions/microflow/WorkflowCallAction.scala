/*
 * Runs a workflow as one step of a microflow. execute turns the microflow's runtime context into a
 * WorkflowContext, asks the controller to start the named workflow, and returns the started
 * instance's entity as a Dravivo object.
 */
package com.dravivo.workflows.actions.microflow

import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.workflows.engine.WorkflowController
import com.dravivo.workflows.persistence.domainmodel.WorkflowInstanceEntity
import com.dravivo.workflows.persistence.{EntityInstance, WorkflowContext}

import scala.collection.JavaConverters._

class WorkflowCallAction(controller: WorkflowController,
                         workflowName: String,
                         contextVariableName: String,
                         outputVariableName: Option[String]) extends MicroflowAction {

  override def getName: String = "CallWorkflow"
  /**
   * The context variable is the sole declared input, and it is passed to the Java side as a Java
   * set.
   */
  override def getInputVariableNames = Set(contextVariableName).asJava

  /**
   * When no output variable is configured the name is empty; the factory passes None when the
   * model action does not use a return variable.
   */
  override def getOutputVariableName: String = outputVariableName.getOrElse("")

  override def execute(microflow: Microflow): IDravivoObject = {
    val workflowContext = WorkflowContext.fromRuntimeContext(microflow.getContext)

    // If the started instance carries no entity, the call fails with a DravivoRuntimeException
    // instead of returning nothing.
    controller.start(workflowContext, workflowName).entity.map((instance: WorkflowInstanceEntity) =>
      EntityInstance.getDravivoObject(instance.entityInstance)
    ).getOrElse(throw new DravivoRuntimeException("Workflow call failed"))
  }
}
