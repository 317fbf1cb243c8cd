/*
 * Keeps tasks only in process memory. add stamps each task with the queue identity and appends it
 * to a lock-free FIFO. acquire polls the head, records it in the locked map and stamps the owner,
 * and remove drops it from that map, so a task moves from queue to locked and must be acquired
 * before remove. shutdown only sets a flag that makes add fail, and acquire keeps draining what is
 * already queued. initialize and decommission return success without doing anything.
 */
package com.dravivo.modules.queue

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueue.{Pending, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success, Try}

/**
  * A non-persistent task queue based on a [[ConcurrentLinkedQueue]].
  * @param core the [[InternalCore]] instance
  * @param identity the [[QueueIdentity]]
  */
class InMemoryQueue(core: InternalCore, identity: QueueIdentity) extends TaskQueue {

  private val logger: ILogNode = core.getLogger("TaskQueue")

  // Queue that holds pending task in FIFO order.
  private val queue = new ConcurrentLinkedQueue[TaskQueue.Pending]()

  // Holding area for tasks that are already acquired but not removed.
  private val locked = new ConcurrentHashMap[Task, Pending]()

  /**
   * Volatile so that a shutdown on one thread is seen by add on other threads, and once set it is
   * never cleared.
   */
  @volatile private var stopping = false

  override def initialize(validateExistingTasks: Boolean): Try[Unit] = {
    logger.info(s"Initializing $this.")
    Success(())
  }

  override def add(task: Task)(implicit sudoContext: IContext): Try[Unit] = {
    logger.debug(s"Adding task to $this: $task.")
    if (stopping) {
      Failure(new DravivoRuntimeException(s"The $this is not accepting new tasks at this moment."))
    } else {
      task.setQueue(identity)
      val pending = new Pending(task)
      if (queue.offer(pending)) {
        Success(())
      } else {
        Failure(new DravivoRuntimeException(s"Failed to enqueue: ${pending.task}."))
      }
    }
  }

  override def acquire(owner: Task.Owner): Result = {
    Option(queue.poll()) match {
      case Some(pending) =>
        implicit val context: IContext = core.createSystemContext()
        locked.put(pending.task, pending)
        pending.task.setOwner(owner)
        pending
      case _ => TaskQueue.Empty
    }
  }

  override def remove(task: Task, execution: Try[Unit]): Unit = {
    logger.debug(s"Removing task from $this: $task.")
    // The execution outcome is ignored, so a successful or failed task is simply dropped, while a
    // task never acquired or removed twice throws.
    Option(locked.remove(task)) match {
      case Some(_) =>
      case _ => throw new DravivoRuntimeException(s"Entry was not pending: $task.")
    }
  }

  // Nothing to release for the in-memory queue.
  override def releaseTasksOwnedBy(xasId: String): Unit = ()

  override def shutdown(): Unit = {
    logger.info(s"Shutting down $this.")
    stopping = true
  }

  override def decommission(): Try[Unit] = Success(())

  override def toString(): String = s"task queue '${identity.name}'"

}
