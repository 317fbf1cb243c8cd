package com.dravivo.modules.queue

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueue._
import com.dravivo.modules.queue.Task.Owner

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.util.Failure

/**
  * An executor which runs tasks against a TaskQueue indefinitely
  * @param queue         The queue.
  * @param core          The [[InternalCore]].
  * @param maxRetryCount When queue produces a [[Retry]], i.e. in case of write contention,
  *                      the maximum number of times we try to acquire a next task.
  *                      Exponential backoff in milliseconds is used (1, 2, 4, 8 ...), until the next task
  *                      was acquired or the retry count is exhausted. When this happens,
  *                      the execution will step back for `backoff` before continuing.
  * @param backoff       The time to wait when no task could be acquired.
  */
class TaskQueueExecutor(queue: TaskQueue,
                        core: InternalCore,
                        maxRetryCount: Int = 10,
                        backoff: FiniteDuration = 1.seconds) extends Runnable {

  private val logger: ILogNode = core.getLogger("TaskQueue")

  private val waiter = new Object

  /**
   * Volatile because shutdown is called from a thread other than the one in run.
   */
  @volatile private var stopping = false

  override def run(): Unit = {
    // Identifies this runtime instance and thread as the owner of acquired tasks.
    val owner = Owner(core.getXASId, Thread.currentThread.getId)

    while (!stopping) {
      try {
        acquireTask(owner) match {
          case Some(task) => executeTask(task)
          case None => waitFor(backoff)
        }
      } catch {
        // Any exception is caught so the loop keeps running. During shutdown it is dropped without
        // logging.
        case e: Exception =>
          if (!stopping) {
            logger.error(s"Unexpected error occurred while executing background tasks.", e)
          }
      }
    }

    logger.debug(s"Execution of thread ${owner.threadId} terminated on queue '$queue'.")
  }

  def shutdown(): Unit = {
    stopping = true
    // Wakes a thread blocked in waitFor, so it does not sleep out the rest of the backoff.
    waiter.synchronized { waiter.notify() }
  }

  @tailrec
  final private[queue] def acquireTask(owner: Owner, retryCount: Int = 0): Option[Task] = {
    queue.acquire(owner = owner) match {
      case pending: Pending => Some(pending.task)
      case Retry =>
        // With maxRetryCount 10, the sleeps are 1, 2, 4 … 512 ms, about 1023 ms in all, before
        // giving up. The caller then waits for backoff.
        if (retryCount >= maxRetryCount) {
          None
        } else {
          // Retry, after giving other executors a chance to go before.
          sleep(retryCount)
          // Checked after each sleep, so a shutdown ends the retries at once.
          if (stopping) None else acquireTask(owner, retryCount + 1)
        }
      case Empty => None // Stop polling and wait for some time.
      case failed: Failed =>
        if (!stopping) {
          failed.throwable match {
            case Some(throwable) => logger.error(s"Failed to retrieve next task from queue '$queue': ${failed.reason}", throwable)
            case None => logger.error(s"Failed to retrieve next task from queue '$queue': ${failed.reason}")
          }
        }
        None
    }
  }

  private def executeTask(task: Task): Unit = {
    task.execute(core) match {
      // A failure during shutdown is logged only at debug, and the task is not removed, so it
      // stays acquired.
      case Failure(e) if stopping =>
        logger.debug(s"Task '${task.name}' from queue '$queue' failed during shutdown.", e)
      case other =>
        other.failed.foreach(logger.error(s"Failed to execute scheduled task '${task.name}' from queue '$queue'.", _))
        // Outside shutdown, the task is removed whether it succeeded or failed.
        queue.remove(task = task, execution = other)
    }
  }

  /**
   * A retryCount of 3 gives 1L << 3 = 8 ms.
   */
  protected def sleep(retryCount: Int): Unit = waitFor((1L << retryCount).millis)

  private def waitFor(duration: FiniteDuration): Unit = {
    if (!stopping) {
      waiter.synchronized {
        // A duration under one millisecond truncates to 0, and wait(0) blocks until notified.
        waiter.wait(duration.toMillis)
      }
    }
  }

}
