package com.dravivo.workflows.persistence

import com.dravivo.workflows.instance.WorkflowInstance

/**
 * Callers should keep the returned instance so later calls update rather than insert.
 */
trait WorkflowInstanceRepository {

  /**
   * Save state of the workflow instance and return an updated workflow instance
   * */
  def persistWorkflow(transaction: Transaction, workflowInstance: WorkflowInstance): WorkflowInstance
}
