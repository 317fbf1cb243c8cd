package com.dravivo.workflows.external

import com.dravivo.workflows.instance.Workflow

/** Makes the runtime run workflows: a new one, or a stored one again after one of its tasks changed. */
trait Backend {
  def triggerWorkflow(context: ExecutionContext, workflow: Workflow): Unit

  def triggerWorkflowById(context: ExecutionContext, workflowId: EntityId): Unit
}
