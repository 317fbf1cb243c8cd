/*
 * Keeps a task queue as persisted task entities stamped with this queue's id, so every query that
 * binds the same id sees the same tasks. Producers call add, which stamps the identity and
 * commits. Workers call acquire, which in one transaction locks the lowest-sequence idle, unowned
 * task and sets its owner, then report back through remove, which swaps the task for a
 * processed-task record. shutdown only stops add, while decommission, validateTasks and
 * releaseTasksOwnedBy sweep existing entities through retrieveTasks and the shared createXPath
 * filter.
 */
package com.dravivo.modules.queue

import DistributedQueue.QueueIdParameter

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.connectionbus.requests.types.GetRequest.LockForUpdate
import com.dravivo.basis.connectionbus.requests.StoreType.UPDATE
import com.dravivo.basis.objectmanagement.{DravivoObjectMember, SchemeManager}
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.exception.UpdateConflictException
import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.{DravivoRuntimeException => MxRtEx}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.ContextUtil.RichContext
import org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace
import cats.implicits._

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class DistributedQueue(
  identity: QueueIdentity,
  core: InternalCore,
  connectionBus: ConnectionBus,
  schemeManager: SchemeManager,
  logManager: ILogManager,
  optimisticLockingEnabled: Boolean = false,
  threshold: LogLevel = LogLevel.INFO,
  taskFromEntity: (IDravivoObject, IContext, ICore) => Try[Task] = Task.fromEntity
) extends TaskQueue {

  private val logger: ILogNode = core.getLogger("TaskQueue")
  /**
   * Volatile because shutdown may run on a different thread from add; nothing here resets it, so
   * once set, add keeps failing for this instance.
   */
  @volatile private var stopping: Boolean = false

  override def initialize(validateExistingTasks: Boolean): Try[Unit] = {
    logger.info(s"Initializing $this.")
    // With the flag off nothing is read; with it on, invalid tasks are moved out in one system
    // transaction and any failure is logged and rewrapped.
    if (validateExistingTasks) {
      implicit val context: IContext = core.createSystemContext()
      context.withTransaction(validateTasks()).recoverWith {
        case e =>
          logger.critical("An error occurred while validating existing tasks.", e)
          Failure(new MxRtEx("An error occurred while validating existing tasks.", e))
      }
    } else Success(())
  }

  override def add(task: Task)(implicit sudoContext: IContext): Try[Unit] = {
    logger.trace(s"Adding task to $this: $task.")
    // A stopping queue answers with a Failure instead of throwing, and commit errors are wrapped
    // the same way.
    if (this.stopping) {
      logger.trace(s"The $this is not accepting new tasks at this moment.")
      Failure(new MxRtEx(s"The $this is not accepting new tasks at this moment."))
    } else Try {
      // The queue id must be set before commit, since every query here filters on it.
      task.setQueue(identity)
      core.commit(sudoContext, task.entity)
      ()
    } recoverWith {
      case e =>
        logger.error(s"Exception occurred while adding the following task to $this: $task.", e)
        Failure(new MxRtEx(s"Exception occurred while adding the following task to $this: $task.", e))
    }
  }

  /**
   * Runs with messages below threshold suppressed on this thread. The claim is one transaction
   * whose query takes an update lock on the row it reads; a conflict on that lock rolls back and
   * yields Retry rather than Failed.
   */
  override def acquire(owner: Task.Owner): TaskQueue.Result = logManager.suppressLogMessagesInThreadBelow(threshold, () => {
    implicit val context: IContext = core.createSystemContext()
    context.startTransaction()
    try {
      val request = connectionBus.createXPathTextGetRequest
      // Matches idle tasks of this queue with no thread id, e.g. //E[Q=$queueId and Status='Idle'
      // and ThreadId=empty], with queueId bound from the parameter map below.
      request.setQuery(
        DistributedQueue.createXPath(
          s"${Task.Attr.Status}='${Status.Idle}'",
          s"${Task.Attr.ThreadId}=empty"
        )
      )
      val schema = connectionBus.createRetrievalSchema
      // Amount 1 with ascending sequence picks the task with the lowest sequence value, so tasks
      // are handed out in sequence order.
      schema.setAmount(1)
      schema.addSortExpression(Task.Attr.Sequence, ISortExpression.SortDirection.ASC)
      request.setRetrievalSchema(schema)
      request.setLockType(new LockForUpdate(true))
      // Rows of objects, which claimTask turns into the task entity.
      request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
      val parameterMap = request.createParameterMap
      parameterMap.put(QueueIdParameter, identity.id)
      request.setParameters(parameterMap)
      val res = claimTask(request, owner)
      // The transaction ends only after claimTask has stored the owner, so the lock covers the
      // read and the update together.
      context.endTransaction()
      res
    }
    catch {
      // An update conflict means another claimant won the row, so the caller is told to try again
      // rather than given an error.
      case _: UpdateConflictException =>
        context.rollbackTransAction()
        TaskQueue.Retry
      case NonFatal(e) =>
        context.rollbackTransAction()
        TaskQueue.Failed(e.getMessage, Some(e))
    }
  })

  override def remove(task: Task, execution: Try[Unit]): Unit = {
    logger.trace(s"Removing task from $this: $task.")
    implicit val context: IContext = core.createSystemContext()
    // Either way the task leaves the queue: success stores a processed record with no status
    // given, failure stores Failed with the stack trace. Errors are logged, not thrown.
    execution match {
      case Success(_) => context.withTransaction(moveToProcessedTasks(task.entity, None))
        .failed.foreach { e =>
          logger.critical(s"Cannot move completed task $task from $this to processed tasks log.", e)
          logger.debug(s"Cannot move completed task with id ${task.entity.getId} to processed tasks log.")
        }
      case Failure(throwable) => context.withTransaction(moveToProcessedTasks(task.entity, Some(throwable)))
        .failed.foreach { e =>
          logger.critical(s"Cannot move failed task $task from $this to processed tasks log. It's now ${
            task.entity.getValue(context, Task.Attr.Status)}.", e)
          logger.debug(s"Cannot move failed task with id ${task.entity.getId} to processed tasks log.")
        }
    }
  }

  override def shutdown(): Unit = {
    logger.info(s"Shutting down $this.")
    stopping = true
  }

  override def decommission(): Try[Unit] = {
    logger.info(s"Decommissioning $this.")
    implicit val sudoContext: IContext = core.createSystemContext()

    // Every task of this queue, whatever its status, becomes an Incompatible record carrying the
    // removal message; records are committed before the originals are deleted, inside one
    // transaction.
    sudoContext.withTransaction { Try {
      val message = s"The $this was removed."
      val tasks = retrieveTasks()
      val processedTasks = tasks map (ProcessedTask.createEntity(
        core, _, Some(Status.Incompatible -> message)))
      core.commit(sudoContext, processedTasks.asJava)
      core.delete(sudoContext, tasks.asJava)
      ()
    }}
  }

  override def releaseTasksOwnedBy(xasId: String): Unit = {
    implicit val context: IContext = core.createSystemContext()

    // Only tasks tagged with this XAS id are read; of those, only Running ones are reset, and the
    // rest are only logged.
    val pendingTasks = retrieveTasks(s"${Task.Attr.XASId}='$xasId'")
    val (runningTasks, otherTasks) = pendingTasks.partition(
      _.getValue(context, Task.Attr.Status) == Status.Running.name)
    otherTasks.foreach(entity => logger.error(
      s"Task with id ${entity.getId} on $this is associated with XAS node $xasId, but the status is '${
        entity.getValue(context, Task.Attr.Status)
      }' instead of ${Status.Running}."))
    val abortedProcessedTasks = for {
      entity <- runningTasks
    } yield {
      val message = s"Task with id ${entity.getId} has been aborted because XAS node $xasId became unavailable."
      // A task that converts is handed back to the queue, with its owner cleared, its retry count
      // raised and an Aborted record kept; one that cannot convert gets a Failed record instead.
      val status = taskFromEntity(entity, context, core) match {
        case Success(task) =>
          task.resetOwner()
          task.incrementRetryCount()
          Some(Status.Aborted -> message)
        case Failure(e) =>
          logger.error(s"Task with id ${entity.getId} on $this is associated with XAS node $xasId, but it could not be reset.", e)
          Some(Status.Failed -> s"$message It could not be reset and will therefore not be rescheduled or run again.")
      }
      ProcessedTask.createEntity(core, entity, status)
    }
    // Committing the running entities stores the reset owner and retry count on the tasks
    // themselves, which are not deleted; the processed records form a separate log.
    core.commit(context, runningTasks.asJava)
    core.commit(context, abortedProcessedTasks.asJava)
  }

  private def validateTasks()(implicit sudoContext: IContext): Try[Unit] = Try {
    // Yields an error message when the entity cannot be turned into a valid task
    def validateTask(entity: IDravivoObject): Option[String] = {
      // A conversion failure yields its stack trace; a converted task yields whatever validate
      // reports, with None meaning valid.
      taskFromEntity(entity, sudoContext, core).fold(getStackTrace(_).some, _.validate(core))
    }

    logger.debug(s"Validating tasks for $this.")
    val taskEntities = retrieveTasks()
    val invalidTaskEntities = for {
      entity <- taskEntities
      error <- validateTask(entity)
    } yield (entity, error)

    // Records are committed before the invalid tasks are deleted; with no invalid tasks nothing is
    // written.
    if (invalidTaskEntities.nonEmpty) {
      logger.critical(s"${invalidTaskEntities.size} tasks cannot be executed anymore due to model changes. " +
        s"These tasks are moved to processed tasks with status ${Status.Incompatible}.")

      val processedTasks = for {
        (entity, error) <- invalidTaskEntities
      } yield ProcessedTask.createEntity(core, entity, Some(Status.Incompatible -> error))

      core.commit(sudoContext, processedTasks.asJava)
      core.delete(sudoContext, invalidTaskEntities.map(_._1).asJava)
    }
  }

  private def claimTask(request: GetRequest, owner: Task.Owner)(implicit sudoContext: IContext): TaskQueue.Result = {
    connectionBus.doRequest(sudoContext, request) match {
      // Exactly one row is the normal claim, zero means nothing idle is waiting, more than one
      // exceeds the amount of 1, and None is reported as a refused query.
      case Some(dataTable) if dataTable.getRowCount == 1 =>
        val entity = schemeManager.getInstance(sudoContext, dataTable.getRows.get(0))
        // Only the concrete DravivoObject is marked stored; other implementations pass through
        // unchanged.
        entity match { case o: com.dravivo.basis.objectmanagement.DravivoObject => o.markStored() case _ => }
        taskFromEntity(entity, sudoContext, core) match {
          case Success(task) => markPending(task, owner)
          case Failure(e) => markFailed(entity, e)
        }
      case Some(dataTable) => dataTable.getRowCount match {
        case 0 => TaskQueue.Empty
        case n => TaskQueue.Failed(s"Received too many rows: $n.")
      }
      case _ => TaskQueue.Failed("Query was not executed; do you have sufficient rights?")
    }
  }

  private def markPending(task: Task, owner: Task.Owner)(implicit sudoContext: IContext): TaskQueue.Result = {
    task.setOwner(owner)
    val storeRequest = connectionBus.createStoreRequest(UPDATE)
    storeRequest.addObject(task.entity)
    // The owner is written with a plain UPDATE store request inside the transaction that acquire
    // opened.
    connectionBus.doRequest(sudoContext, storeRequest);
    if (optimisticLockingEnabled) {
      // Keep the in-memory object version in step with the stored update
      val newValue = task.entity.getValue(sudoContext, "MxObjectVersion").asInstanceOf[Long] + 1
      task.entity.getMember(sudoContext,"MxObjectVersion")
        .asInstanceOf[DravivoObjectMember[Long]]
        .setInitialValue(newValue);
    }
    TaskQueue.Pending(task)
  }

  private def markFailed(entity: IDravivoObject, exception: Throwable)
    (implicit sudoContext: IContext) : TaskQueue.Failed = {

    val processedTaskException = new MxRtEx(
      "Cannot execute microflow, because task entity cannot be converted to microflow call.", exception)

    // Moved in its own withTransaction while acquire's transaction is still open; the outcome is
    // only logged, and Failed is returned either way, so the worker never receives this task.
    sudoContext.withTransaction(moveToProcessedTasks(entity, Some(processedTaskException)))
      .failed.foreach{ e =>
        logger.critical(s"Cannot move corrupt task in $this to processed tasks log.", e)
        logger.debug(s"Cannot move corrupt task with id ${entity.getId} to processed tasks log.")
      }
    TaskQueue.Failed("Task entity cannot be converted to microflow call.", Some(exception))
  }

  private def moveToProcessedTasks(taskEntity: IDravivoObject, error: Option[Throwable])(
      implicit sudoContext: IContext): Try[Unit] = Try {

    // None passes no status to ProcessedTask.createEntity, while Some(e) sets Failed with e's
    // stack trace; the record is committed before the task is deleted.
    val processedTaskEntity = ProcessedTask.createEntity(core, taskEntity,
      error.map(Status.Failed -> getStackTrace(_)))

    core.commit(sudoContext, processedTaskEntity)
    core.delete(sudoContext, taskEntity)
    ()
  }

  /**
   * Each constraint is ANDed after the queue-id filter, so results never span queues; with no
   * constraints it returns all tasks of this queue.
   */
  private def retrieveTasks(constraints: String*)(implicit sudoContext: IContext): Seq[IDravivoObject] =
    core.createXPathQuery(DistributedQueue.createXPath(constraints: _*))
      .setVariable(QueueIdParameter, identity.id)
      .execute(sudoContext).asScala.toVector

  override def toString: String = s"task queue '${identity.name}'"
}

object DistributedQueue {

  private val QueueIdParameter = "queueId"

  /**
   * E.g. createXPath("a", "b") gives //E[Q=$queueId and a and b], where E is Task.Entity and Q is
   * Task.Attr.QueueId; $$ writes a literal dollar, so queueId stays a query variable.
   */
  private def createXPath(constraints: String*): String =
    (s"${Task.Attr.QueueId}=$$$QueueIdParameter" +: constraints) mkString (s"//${Task.Entity}[", " and ", "]")

  def existingQueues(core: InternalCore): Try[Seq[QueueIdentity]] = Try {
    val request = core.createOQLTextGetRequest
    // DISTINCT gives one identity per id-name pair that still has at least one stored task, so a
    // queue with no task entities is not listed.
    request.setQuery(s"SELECT DISTINCT ${Task.Entity}.${Task.Attr.QueueId}, ${Task.Entity}.${Task.Attr.QueueName} FROM ${Task.Entity}")
    request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.RAW)
    // Each raw row holds the id and then the name, in the SELECT's column order.
    core.retrieveOQLDataTable(core.createSystemContext(), request).getRows.asScala.map { row =>
      QueueIdentity(row(0).toString, row(1).toString)
    }.toSeq
  }
}
