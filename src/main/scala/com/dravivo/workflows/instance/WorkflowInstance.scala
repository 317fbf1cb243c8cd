package com.dravivo.workflows.instance

import java.util.Date

import com.dravivo.workflows.definition.{WorkflowActivityDefinition, WorkflowDefinition, WorkflowDefinitionId}
import com.dravivo.workflows.persistence.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState
import com.dravivo.workflows.persistence.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState.ActivityInstanceState
import com.dravivo.workflows.persistence.domainmodel.WorkflowInstanceEntity.{WorkflowInstanceState => StoredState}
import com.dravivo.workflows.persistence.domainmodel.{WorkflowActivityInstanceEntity, WorkflowInstanceEntity}

/** The state of a workflow instance; it is stored as the workflow's State and Reason. */
sealed trait WorkflowInstanceState

object WorkflowInstanceState {
  case object InProgress extends WorkflowInstanceState
  case object Paused extends WorkflowInstanceState
  case object Finished extends WorkflowInstanceState
  case class Aborted(reason: String) extends WorkflowInstanceState

  /** The stored state and reason (a reason only for an aborted workflow). */
  def unapply(state: WorkflowInstanceState): Option[(StoredState.Value, Option[String])] = Some(state match {
    case InProgress => (StoredState.InProgress, None)
    case Paused => (StoredState.Paused, None)
    case Finished => (StoredState.Finished, None)
    case Aborted(reason) => (StoredState.Aborted, Some(reason))
  })

  def from(state: StoredState.Value, reason: String): WorkflowInstanceState = state match {
    case StoredState.InProgress => InProgress
    case StoredState.Paused => Paused
    case StoredState.Finished => Finished
    case StoredState.Aborted => Aborted(reason)
  }
}

/** When an activity instance started and ended, its stored state and the error that aborted it. */
case class WorkflowActivityInstanceState(startTime: Date, state: ActivityInstanceState, error: Option[String], endTime: Option[Date])

/** One activity of a workflow instance's path; entity is its stored row once the instance is persisted. */
case class WorkflowActivityInstance(definition: WorkflowActivityDefinition,
                                    state: WorkflowActivityInstanceState,
                                    entity: Option[WorkflowActivityInstanceEntity]) {
  private[instance] def end(state: ActivityInstanceState, error: Option[String] = None): WorkflowActivityInstance =
    copy(state = this.state.copy(state = state, error = error, endTime = Some(new Date)))
}

/**
 * A run of a workflow definition: the path of activities it went through (the current one last), its state and,
 * once persisted, its stored row.
 */
case class WorkflowInstance(id: WorkflowInstanceId,
                            definition: WorkflowDefinition[WorkflowDefinitionId],
                            path: Vector[WorkflowActivityInstance],
                            state: WorkflowInstanceState,
                            entity: Option[WorkflowInstanceEntity]) {

  /** The activity the instance is at. */
  def current: WorkflowActivityInstance = path.last

  /** A new, started instance of the activity. */
  def createActivityInstance(definition: WorkflowActivityDefinition): WorkflowActivityInstance =
    WorkflowActivityInstance(definition, WorkflowActivityInstanceState(new Date, ActivityInstanceState.Started, None, None), None)

  /** The current activity is finished and the given one becomes current. */
  def transitionTo(next: WorkflowActivityInstance): WorkflowInstance =
    copy(path = path.init :+ current.end(ActivityInstanceState.Finished) :+ next)

  /** The instance waits at its current activity. */
  def suspend: WorkflowInstance =
    copy(path = path.init :+ current.copy(state = current.state.copy(state = ActivityInstanceState.Suspended)),
      state = WorkflowInstanceState.Paused)

  /** The current activity failed with the message: the instance is aborted. */
  def error(message: String): WorkflowInstance =
    copy(path = path.init :+ current.end(ActivityInstanceState.Aborted, Some(message)), state = WorkflowInstanceState.Aborted(message))

  /** The instance reached its end. */
  def finish: WorkflowInstance =
    copy(path = path.init :+ current.end(ActivityInstanceState.Finished), state = WorkflowInstanceState.Finished)
}

object WorkflowInstance {
  /** A new instance of the definition, in progress at the definition's start activity. */
  def createFromDefinition(definition: WorkflowDefinition[WorkflowDefinitionId]): WorkflowInstance = {
    val start = WorkflowActivityInstance(definition.start,
      WorkflowActivityInstanceState(new Date, ActivityInstanceState.Started, None, None), None)
    WorkflowInstance(WorkflowInstanceId.newInstance(), definition, Vector(start), WorkflowInstanceState.InProgress, None)
  }
}
