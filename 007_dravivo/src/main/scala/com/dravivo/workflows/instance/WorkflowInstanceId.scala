/*
 * Gives workflow instances opaque identifiers, each newInstance call wrapping a fresh random UUID.
 */
package com.dravivo.workflows.instance

import java.util.UUID

trait WorkflowInstanceId

object WorkflowInstanceId {
  private case class NewWorkflowInstance(_id: UUID = UUID.randomUUID()) extends WorkflowInstanceId
  def newInstance(): WorkflowInstanceId = NewWorkflowInstance()
}
