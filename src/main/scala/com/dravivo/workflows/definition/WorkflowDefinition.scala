package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.workflows.definition.activities.StartActivityDefinition
import com.dravivo.workflows.persistence.EntityId

/** Identifies a workflow definition: by its name in the model only, or by its row in the database. */
trait WorkflowDefinitionId

/** A definition known from the model, not stored yet. */
case class ModelOnlyId(name: String) extends WorkflowDefinitionId

/** A definition stored in the database (System.WorkflowDefinition). */
case class DatabaseVersionId(entityId: EntityId) extends WorkflowDefinitionId

/** What the model says an activity of a workflow does; the engine runs it through the activity factory. */
trait WorkflowActivityDefinition {
  /** The activity's id in the model. */
  def id: UUID

  /** The activity's name in the model; stored with each activity instance. */
  def name: String

  /** The activity that follows in the flow (none after the end). */
  def next: Option[WorkflowActivityDefinition]
}

/**
 * A workflow of the model, keyed by the id it is known under: its name, the user roles that may start it and its
 * activities in the order of the flow, from its start activity to its end activity.
 */
case class WorkflowDefinition[+I <: WorkflowDefinitionId](id: I, name: String, currentModel: WorkflowModelInfo) {
  def start: WorkflowActivityDefinition = currentModel.start
}

/** The part of a workflow definition the model gives: allowed user roles and the flow of activities. */
case class WorkflowModelInfo(allowedUserRoles: Seq[String], start: StartActivityDefinition) {
  /** The activities of the flow, from the start on. */
  def activities: List[WorkflowActivityDefinition] =
    Iterator.iterate[Option[WorkflowActivityDefinition]](Some(start))(_.flatMap(_.next)).takeWhile(_.isDefined).flatten.toList
}
