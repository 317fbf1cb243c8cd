package com.dravivo.workflows.engine

import com.dravivo.workflows.external.{EntityId, ExecutionContext, WorkflowContext => ExternalWorkflowContext}
import com.dravivo.workflows.instance.{Workflow, WorkflowContextInstance, WorkflowInstance}
import com.dravivo.workflows.persistence.WorkflowContext

/** Starts and runs the workflows of the model. */
trait WorkflowController {
  /** Creates an instance of the named workflow and runs it until it waits or ends; returns it as persisted. */
  def start(workflowContext: WorkflowContext, workflowName: String): WorkflowInstance

  /** Creates and stores an instance of the named workflow for the context object, without running it yet. */
  def instantiateWorkflow(context: ExternalWorkflowContext, workflowName: String, workflowContextInstance: WorkflowContextInstance): Workflow

  /** Runs the stored workflow with the id until it waits or ends; Left tells why it could not run. */
  def run(context: ExecutionContext, workflowId: EntityId): Either[String, Workflow]
}

/** Runs a workflow instance from its current activity until it waits or ends, and persists it. */
trait WorkflowExecutor {
  def execute(context: WorkflowContext, workflowInstance: WorkflowInstance): WorkflowInstance
}
