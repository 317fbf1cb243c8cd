/*
 * Converts the domain model's enumeration task states to a sealed set of typed states and back.
 * Only aborted and failed states carry a reason string. from builds the typed state from an enum
 * value and a reason, and unapply returns that enum value with an optional reason.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.tasks.domainmodel.TaskEntity.{TaskState => TS}

/**
 * Strongly typed wrapper for the domain model's TaskState
 */
sealed trait TaskState

object TaskState {
  /**
   * The reason argument is kept only for TS.Aborted and TS.Failed and is dropped for the other
   * five states.
   */
  def from(state: TS.Value, reason: String): TaskState = state match {
    case TS.Initialized => Initialized
    case TS.Targeted    => Targeted
    case TS.Starting    => Starting
    case TS.InProgress  => InProgress
    case TS.Completed   => Completed
    case TS.Aborted     => Aborted(reason)
    case TS.Failed      => Failed(reason)
  }

  /**
   * Always returns Some, so the pattern TaskState(value, reason) matches every state; reason is
   * None except for Aborted and Failed.
   */
  def unapply(state: TaskState): Option[(TS.Value, Option[String])] = {
    val result = state match {
      case Initialized     => (TS.Initialized, None)
      case Targeted        => (TS.Targeted,    None)
      case Starting        => (TS.Starting,    None)
      case InProgress      => (TS.InProgress,  None)
      case Completed       => (TS.Completed,   None)
      case Aborted(reason) => (TS.Aborted,     Some(reason))
      case Failed(reason)  => (TS.Failed,      Some(reason))
    }

    Some(result)
  }

  case object Initialized                  extends TaskState
  case object Targeted                     extends TaskState
  case object Starting                     extends TaskState
  case object InProgress                   extends TaskState
  case object Completed                    extends TaskState
  /**
   * For Aborted("timeout") this prints "Aborted: timeout" in place of the default case-class form.
   */
  case class Aborted(reason: String) extends TaskState {
    override def toString: String = s"Aborted: $reason"
  }
  case class Failed(reason: String)  extends TaskState {
    override def toString: String = s"Failed: $reason"
  }
}
