/*
 * Models a system task as an immutable value that may carry its storage entity, which stays
 * private to the tasks package; a task is either created fresh in memory or rebuilt from a stored
 * entity.
 */
package com.dravivo.workflows.tasks

import java.util.{UUID, Date}

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.tasks.domainmodel.SystemTaskEntity

case class SystemTask(private[tasks] val maybeEntityWrapper: Option[SystemTaskEntity],
                      workflowId: EntityId,
                      taskDefinitionId: EntityId,
                      outcome: Option[String],
                      outcomeModelId: Option[UUID],
                      startTime: Date,
                      endTime: Option[Date],
                      state: TaskState)
  extends Task[SystemTaskEntity] {

}

object SystemTask {
  def create(workflowId: EntityId, taskDefinitionId: EntityId): SystemTask = {
    // A new task has no entity, outcome or end time yet; it starts now and is Initialized.
    SystemTask(None, workflowId, taskDefinitionId, None, None, new Date, None, TaskState.Initialized)
  }

  /**
   * Keeps the entity so that later saves update it, and rebuilds the state from the stored state
   * and reason together.
   */
  def apply(entity: SystemTaskEntity): SystemTask = SystemTask(
    Some(entity),
    entity.getWorkflowId,
    entity.getTaskDefinitionId,
    entity.getOutcome,
    entity.getOutcomeModelId,
    entity.getStartTime,
    entity.getEndTime,
    TaskState.from(entity.getState, entity.getReason))
}
