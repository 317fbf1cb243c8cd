/*
 * Holds a task as plain field values plus an optional backing TaskEntity; GenericTask.apply copies
 * each field from an entity and keeps that entity so it can be written back later.
 */
package com.dravivo.workflows.tasks

import java.util.{Date, UUID}

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

object GenericTask {
  /**
   * The entity's state and reason are merged into one TaskState by TaskState.from.
   */
  def apply(entityWrapper: TaskEntity): GenericTask = new GenericTask(
    Some(entityWrapper),
    entityWrapper.getOutcomeModelId,
    entityWrapper.getOutcome,
    entityWrapper.getWorkflowId,
    entityWrapper.getTaskDefinitionId,
    entityWrapper.getStartTime,
    entityWrapper.getEndTime,
    TaskState.from(
      entityWrapper.getState,
      entityWrapper.getReason
    )
  )
}

trait Task[A <: TaskEntity] {
  /**
   * This reads through entityWrapper, so it throws for a task built without an entity.
   */
  def id: EntityId = entityWrapper.getId

  // Fails when the task has no backing entity
  def entityWrapper: A = maybeEntityWrapper.getOrElse(throw new IllegalStateException)
  private[tasks] def maybeEntityWrapper: Option[A]
  def outcomeModelId: Option[UUID]
  def outcome: Option[String]
  def workflowId: EntityId
  def taskDefinitionId: EntityId
  def startTime: Date
  def endTime: Option[Date]
  def state: TaskState
}

case class GenericTask private[tasks] (
  private[tasks] val maybeEntityWrapper: Option[TaskEntity],
  outcomeModelId: Option[UUID],
  outcome: Option[String],
  workflowId: EntityId,
  taskDefinitionId: EntityId,
  startTime: Date,
  endTime: Option[Date],
  state: TaskState
) extends Task[TaskEntity]
