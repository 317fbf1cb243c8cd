package com.dravivo.modules.queue

import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.Try

/** Names a task queue: the id its tasks are stored under and the name the model gives it. */
final case class QueueIdentity(id: String, name: String)

/** A queue of tasks that the workers (TaskQueueExecutor) of the runtime take and run. */
trait TaskQueue {

  /** Prepares the queue; with validateExistingTasks the stored tasks that the model can no longer run are moved out. */
  def initialize(validateExistingTasks: Boolean): Try[Unit]

  def add(task: Task)(implicit sudoContext: IContext): Try[Unit]

  /** Takes the next task for the owner. */
  def acquire(owner: Task.Owner): TaskQueue.Result

  /** Removes a task that ran, with the outcome of its run. */
  def remove(task: Task, execution: Try[Unit]): Unit

  /** Takes no further tasks. */
  def shutdown(): Unit

  /** Removes the queue, which the model no longer has, with the tasks it still holds. */
  def decommission(): Try[Unit]

  /** Gives the tasks a runtime instance was running back to the queue. */
  def releaseTasksOwnedBy(xasId: String): Unit
}

object TaskQueue {
  sealed trait Result

  /** A task was taken. */
  case class Pending(task: Task) extends Result

  /** Another worker changed the task at the same time; try again. */
  case object Retry extends Result

  case object Empty extends Result

  case class Failed(reason: String, throwable: Option[Throwable] = None) extends Result
}

/** The status of a task, stored as its name. */
sealed abstract class Status(val name: String) {
  override def toString: String = name
}

object Status {
  case object Idle extends Status("Idle")
  case object Running extends Status("Running")
  case object Completed extends Status("Completed")
  case object Failed extends Status("Failed")
  case object Aborted extends Status("Aborted")
  case object Incompatible extends Status("Incompatible")
}
