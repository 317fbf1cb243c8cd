/*
 * Stores system tasks: an insert creates a fresh entity in the transaction, while an update reuses
 * the task's own wrapper, and both paths fill, commit and attach the entity before returning a new
 * task value.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.external.{EntityId, ExecutionContext, Transaction, WorkflowStorageRepository}
import com.dravivo.workflows.tasks.domainmodel.SystemTaskEntity

class SystemTaskRepository(workflowStorageRepository: WorkflowStorageRepository) extends TaskRepository[SystemTask] {
  def insertTask(transaction: Transaction, task: SystemTask): SystemTask = {
    // Use this for tasks not yet stored; the entity is created within this transaction.
    changeAndCommitEntity(transaction, task, new SystemTaskEntity(transaction.create(SystemTaskEntity.Entity)))
  }

  def persistTask(transaction: Transaction, task: SystemTask): SystemTask = {
    changeAndCommitEntity(transaction, task, task.entityWrapper)
  }

  private def changeAndCommitEntity(transaction: Transaction, task: SystemTask, entityWrapper: SystemTaskEntity): SystemTask = {
    persistTask(task, entityWrapper)
    transaction.commit(entityWrapper.entityInstance)
    // The returned copy holds the wrapper, so a later persistTask on it updates this entity
    // instead of needing another insert.
    task.copy(maybeEntityWrapper = Some(entityWrapper))
  }

  override def getTask(context: ExecutionContext, id: EntityId): Option[SystemTask] = {
    workflowStorageRepository
      .retrieveById(context, id)
      .map(entity => SystemTask(new SystemTaskEntity(entity)))
  }
}
