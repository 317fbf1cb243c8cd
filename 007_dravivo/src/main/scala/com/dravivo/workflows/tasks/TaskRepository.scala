/*
 * Copies task fields into a TaskEntity, commits it, and loads tasks by id.
 * GenericTaskRepository.persistTask fills the task's own entity, commits its instance in the given
 * transaction, and returns a copy holding that entity.
 */
package com.dravivo

package workflows
package tasks

import com.dravivo.workflows.external._
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

trait TaskRepository[A <: Task[_]] {
  protected def persistTask(task: Task[_ <: TaskEntity], entityWrapper: TaskEntity): Unit = {
    entityWrapper.setWorkflowId(task.workflowId)
    entityWrapper.setTaskDefinitionId(task.taskDefinitionId)
    entityWrapper.setStartTime(task.startTime)
    // Optional fields are set only when present, so None leaves any earlier entity value in place.
    task.outcome.foreach(outcome => entityWrapper.setOutcome(outcome))
    task.outcomeModelId.foreach(id => entityWrapper.setOutcomeModelId(id))
    task.endTime.foreach(date => entityWrapper.setEndTime(date))
    task.state match {
      case TaskState(state, reason) =>
        entityWrapper.setState(state)
        reason.foreach(entityWrapper.setReason(_))
    }
  }

  def persistTask(transaction: Transaction, taskInstance: A): A
  def getTask(context: ExecutionContext, id: EntityId): Option[A]
}

class GenericTaskRepository(workflowStorageRepository: WorkflowStorageRepository)
  extends TaskRepository[GenericTask] {

  def persistTask(transaction: Transaction, task: GenericTask): GenericTask = {
    // This throws IllegalStateException if the task has no entity, so it must come from
    // GenericTask.apply or getTask.
    changeAndCommitEntity(transaction, task, task.entityWrapper)
  }

  private def changeAndCommitEntity(transaction: Transaction, task: GenericTask, entityWrapper: TaskEntity) = {
    persistTask(task, entityWrapper)
    transaction.commit(entityWrapper.entityInstance)
    task.copy(maybeEntityWrapper = Some(entityWrapper))
  }

  def getTask(context: ExecutionContext, id: EntityId): Option[GenericTask] = {
    workflowStorageRepository.retrieveById(context, id)
      .map(entity => GenericTask(new TaskEntity(entity)))
  }

  /**
   * Built only from the entity, so unsaved field values on the given task are dropped.
   */
  def asGenericInstance(task: Task[_ <: TaskEntity]): GenericTask = {
    GenericTask(task.entityWrapper)
  }
}
