/*
 * Turns a stored user task into an immutable value and writes such a value back. UserTask.apply
 * copies every field from a UserTaskEntity and keeps the entity as the wrapper. UserTaskRepository
 * loads a stored object by id into that form. Its persistTask calls the two-argument persistTask,
 * sets the page name and target users on the same wrapper, commits the wrapped object in the given
 * transaction, and returns the task holding that wrapper.
 */
package com.dravivo.workflows.tasks

import java.util.{Date, UUID}

import com.dravivo.workflows.external.{EntityId, ExecutionContext, Transaction, WorkflowStorageRepository}
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

/** A task a user does on the task's page; targetUsers are the users it is meant for. */
case class UserTask(private[tasks] val maybeEntityWrapper: Option[UserTaskEntity],
                    workflowId: EntityId,
                    taskDefinitionId: EntityId,
                    outcome: Option[String],
                    outcomeModelId: Option[UUID],
                    startTime: Date,
                    endTime: Option[Date],
                    state: TaskState,
                    pageName: String,
                    targetUsers: List[EntityId])
  extends Task[UserTaskEntity]

object UserTask {
  /**
   * The state is built from both the stored state and the stored reason through TaskState.from.
   */
  def apply(entity: UserTaskEntity): UserTask = UserTask(
    Some(entity),
    entity.getWorkflowId,
    entity.getTaskDefinitionId,
    entity.getOutcome,
    entity.getOutcomeModelId,
    entity.getStartTime,
    entity.getEndTime,
    TaskState.from(entity.getState, entity.getReason),
    entity.getPageName,
    entity.getTargetUsers)
}

class UserTaskRepository(workflowStorageRepository: WorkflowStorageRepository) extends TaskRepository[UserTask] {
  def persistTask(transaction: Transaction, task: UserTask): UserTask = {
    // Fetched once, so both setters, the commit and the returned copy all use the same wrapper
    // object.
    val entityWrapper = task.entityWrapper
    persistTask(task, entityWrapper)
    entityWrapper.setPageName(task.pageName)
    entityWrapper.setTargetUsers(task.targetUsers)
    transaction.commit(entityWrapper.entityInstance)
    // The copy carries the committed wrapper as Some, whatever maybeEntityWrapper held before.
    task.copy(maybeEntityWrapper = Some(entityWrapper))
  }

  override def getTask(context: ExecutionContext, id: EntityId): Option[UserTask] =
    // None when no stored object has the id; otherwise the object is wrapped as a UserTaskEntity,
    // with no check of its type here.
    workflowStorageRepository.retrieveById(context, id).map(entity => UserTask(new UserTaskEntity(entity)))
}
