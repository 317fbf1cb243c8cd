/*
 * Checks how TaskQueueExecutor.acquireTask reacts to a queue that answers Retry. A stub queue
 * counts its acquire calls and answers Retry for a set number of them before handing out one
 * shared task. An executor subclass records the retry count passed to the sleep hook instead of
 * waiting, so the tests read the waits without delay.
 */
package com.dravivo.modules.queue

import com.dravivo.core.internal.CoreImpl
import com.dravivo.logging.{LogLevel, LogManager}
import com.dravivo.systemwideinterfaces.core.IContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable
import scala.util.{Success, Try}

/** A worker meeting an update conflict (the queue answers Retry) tries again, with a growing wait, a limited number of times. */
class TaskQueueExecutorRetryTest {

  private val core = new CoreImpl(new LogManager(LogLevel.WARNING), null)
  private val owner = Task.Owner("xas", 1L)
  private val task = new Task(null, "Shop.Add", new org.json.JSONObject())

  /** Answers Retry the given number of times, then hands out the task. */
  private class ConflictingQueue(conflicts: Int) extends TaskQueue {
    var acquired = 0
    override def acquire(owner: Task.Owner): TaskQueue.Result = {
      acquired += 1
      // With conflicts = 2, calls 1 and 2 answer Retry and call 3 returns Pending(task).
      if (acquired <= conflicts) TaskQueue.Retry else TaskQueue.Pending(task)
    }
    override def initialize(validateExistingTasks: Boolean): Try[Unit] = Success(())
    override def add(task: Task)(implicit sudoContext: IContext): Try[Unit] = Success(())
    override def remove(task: Task, execution: Try[Unit]): Unit = ()
    override def shutdown(): Unit = ()
    override def decommission(): Try[Unit] = Success(())
    override def releaseTasksOwnedBy(xasId: String): Unit = ()
  }

  private class RecordingExecutor(queue: TaskQueue) extends TaskQueueExecutor(queue, core, maxRetryCount = 3) {
    val waits = mutable.Buffer[Int]()
    /**
     * Records instead of sleeping, so the buffer holds the retry counts in the order the executor
     * waited.
     */
    override protected def sleep(retryCount: Int): Unit = waits += retryCount
  }

  @Test
  def aConflictIsRetriedUntilTheTaskIsTaken(): Unit = {
    val queue = new ConflictingQueue(conflicts = 2)
    val executor = new RecordingExecutor(queue)
    assertEquals(Some(task), executor.acquireTask(owner))
    // Two Retry answers followed by the task make three acquire calls, with waits for retries 0
    // and 1.
    assertEquals(3, queue.acquired)
    assertEquals(Seq(0, 1), executor.waits.toSeq)
  }

  @Test
  def retriesStopAtTheMaximum(): Unit = {
    val queue = new ConflictingQueue(conflicts = 10)
    val executor = new RecordingExecutor(queue)
    assertEquals(None, executor.acquireTask(owner))
    // With maxRetryCount = 3, the first attempt plus three retries make four calls, and then the
    // executor gives up with None.
    assertEquals(4, queue.acquired)
  }
}
