/*
 * Starts a workflow by name. It looks up the definition through a ModelOnlyId built from the name,
 * creates a fresh instance from that definition, and hands the instance with the caller's context
 * to the executor, whose result is returned.
 */
package com.dravivo.workflows.engine

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.{ModelOnlyId, WorkflowDefinitionModelRepository}
import com.dravivo.workflows.instance.WorkflowInstance
import com.dravivo.workflows.persistence.WorkflowContext

abstract class WorkflowControllerImpl(logger: ILogNode,
                             workflowDefinitionModelRepository: WorkflowDefinitionModelRepository,
                             workflowExecutor: WorkflowExecutor) extends WorkflowController {

  override def start(workflowContext: WorkflowContext, workflowName: String): WorkflowInstance = {
    logger.trace(s"Starting execution of workflow '$workflowName'.")

    // A missing definition fails at once with an exception that names the workflow, before any
    // instance is created.
    val definition = workflowDefinitionModelRepository.getWorkflowDefinition(new ModelOnlyId(workflowName))
      .getOrElse(throw new DravivoRuntimeException(s"Cannot find workflow definition for $workflowName"))

    workflowExecutor.execute(workflowContext, WorkflowInstance.createFromDefinition(definition))
  }
}
