/*
 * Completes a workflow task with a fixed outcome from inside a microflow. The task is read through
 * the microflow's own context, but the completion call runs under a freshly created system
 * context.
 */
package com.dravivo.workflows.external.microflow.actions

import java.util

import com.dravivo.core.internal.ICore
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.workflows.external.runtimeintegration.{DravivoEntityInstance, DravivoWorkflowContext}
import com.dravivo.workflows.tasks.{GenericTask => GenericTaskInstance, TaskService}
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

import scala.collection.JavaConverters._

class SetWorkflowTaskOutcomeAction(core: ICore, taskService: TaskService, workflowTaskVariableName: String, outcome: String)
  extends com.dravivo.modules.microflowengine.actions.MicroflowAction {

  override def getName: String = "SetWorkflowTaskOutcome"

  /**
   * The task variable is the only input declared to the microflow engine.
   */
  override def getInputVariableNames: util.Set[String] = Set(workflowTaskVariableName).asJava

  override def execute(microflow: Microflow): Unit = {
    val task = GenericTaskInstance(new TaskEntity(DravivoEntityInstance.fromDravivoObject(microflow.getContext, MicroflowUtil.translateVariableValueToObj(microflow.getVariable(workflowTaskVariableName)))))
    // A new system context is created on each execute and converted to a workflow context just for
    // this completion.
    val systemContext = core.createSystemContext()
    val context = DravivoWorkflowContext.fromRuntimeContext(systemContext)
    taskService.completeWithOutcome(context, task, outcome)
  }
}
