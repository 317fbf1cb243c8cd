package com.dravivo.workflows

import java.util.{Date, UUID}

import com.dravivo.logging.{ILogNode, LogLevel}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.definition.{ModelOnlyId, WorkflowDefinition, WorkflowModelInfo}
import com.dravivo.workflows.engine.WorkflowExecutorImpl
import com.dravivo.workflows.engine.activities.{WorkflowActivity, WorkflowActivityFactory}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance._
import com.dravivo.workflows.persistence
import com.dravivo.workflows.persistence.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState
import com.dravivo.workflows.tasks.domainmodel.TaskEntity
import com.dravivo.workflows.tasks.{GenericTask, GenericTaskRepository, TaskService}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

/**
 * The rules a workflow's outcomes rest on: a user task is completed only with one of its outcomes, once, while it is
 * the workflow's current activity, and completing it runs the workflow on; an activity that fails aborts the
 * workflow with its error.
 */
class WorkflowOutcomeRulesTest {
  import WorkflowOutcomeRulesTest._

  /**
   * The outcome the successful completion chooses; its id is later compared with the stored
   * OutcomeModelId.
   */
  private val approve = UserTaskOutcomeFlow(UUID.randomUUID(), "Approve", None)
  /**
   * Has two outcomes, Approve and Reject, so "Maybe" is not one of them.
   */
  private val userTask = UserTaskActivityDefinition(UUID.randomUUID(), "Review", "OrderApproval.Review", NoUserTarget, None,
    Seq(approve, UserTaskOutcomeFlow(UUID.randomUUID(), "Reject", None)))
  private val workflowObject = new MapEntity("System.Workflow")
  private val task = new MapEntity("System.WorkflowUserTask")
  // A task starts InProgress; the refusal tests rely on it staying so.
  task.setValue("State", "InProgress")
  // Links the task to the workflow object, whose id service() resolves in the repository below.
  task.setValue("System.WorkflowTask_Workflow", workflowObject.id)
  /**
   * Filled only by the backend below, so it is empty unless a completion reached the trigger.
   */
  private val triggered = mutable.Buffer.empty[EntityId]

  /**
   * currentTask is the task id bound to the workflow's current activity; None makes the user task
   * current with no task, which the service refuses.
   */
  private def service(currentTask: Option[EntityId]) = {
    val workflow = Workflow(workflowObject, WorkflowInstance.createFromDefinition(definition), None, Seq(CurrentActivity(userTask, currentTask)))
    val workflows = new WorkflowRepository {
      override def getWorkflow(context: ExecutionContext, workflowId: EntityId) =
        // Only the one workflow object resolves; any other id yields a Left.
        if (workflowId == workflowObject.id) Right(workflow) else Left("no such workflow")
    }
    val backend = new Backend {
      override def triggerWorkflow(context: ExecutionContext, workflow: Workflow): Unit = triggered += workflow.id
      override def triggerWorkflowById(context: ExecutionContext, workflowId: EntityId): Unit = triggered += workflowId
    }
    val storage = new WorkflowStorageRepository {
      // Answers only for the single task's id, and None for anything else.
      override def retrieveById(context: ExecutionContext, id: EntityId) = Some(task).filter(_.id == id)
    }
    new TaskService(Logger, Transactions, new GenericTaskRepository(storage), workflows, backend)
  }

  private def genericTask = GenericTask(new TaskEntity(task))

  @Test
  def aUserTaskIsCompletedWithOneOfItsOutcomesAndTheWorkflowRunsOn(): Unit = {
    // Transactions runs after-commit actions at once, so the trigger is already recorded when this
    // call returns.
    service(Some(task.id)).completeWithOutcome(Context, genericTask, "Approve")
    assertEquals("Completed", task.getValue[String]("State"))
    assertEquals("Approve", task.getValue[String]("Outcome"))
    assertEquals(approve.id.toString, task.getValue[String]("OutcomeModelId"))
    assertNotNull(task.getValue[Date]("EndTime"))
    assertEquals(Seq(workflowObject.id), triggered.toSeq)
  }

  @Test
  def anOutcomeTheTaskDoesNotHaveIsRefused(): Unit = {
    assertThrows(classOf[DravivoRuntimeException], () => service(Some(task.id)).completeWithOutcome(Context, genericTask, "Maybe"))
    assertEquals("InProgress", task.getValue[String]("State"))
    assertTrue(triggered.isEmpty)
  }

  @Test
  def aTaskIsCompletedOnlyOnce(): Unit = {
    service(Some(task.id)).completeWithOutcome(Context, genericTask, "Approve")
    // Reuses the same task entity, which is now Completed, so the second outcome must be refused
    // and Approve kept.
    assertThrows(classOf[DravivoRuntimeException], () => service(Some(task.id)).completeWithOutcome(Context, genericTask, "Reject"))
    assertEquals("Approve", task.getValue[String]("Outcome"))
  }

  @Test
  def aTaskThatIsNotTheCurrentActivityIsNotCompleted(): Unit = {
    // The task belongs to the workflow, but the current activity carries no task id.
    assertThrows(classOf[DravivoRuntimeException], () => service(None).completeWithOutcome(Context, genericTask, "Approve"))
    assertEquals("InProgress", task.getValue[String]("State"))
  }

  @Test
  def aFailingActivityAbortsTheWorkflowWithItsError(): Unit = {
    val failing = new WorkflowActivityFactory {
      override def create(activity: com.dravivo.workflows.definition.WorkflowActivityDefinition): WorkflowActivity =
        // A single-method WorkflowActivity written as a lambda; it throws on every run, whatever
        // the activity.
        _ => throw new IllegalStateException("no stock")
    }
    val stored = mutable.Buffer.empty[WorkflowInstance]
    val executor = new WorkflowExecutorImpl(failing, EngineTransactions, new persistence.WorkflowInstanceRepository {
      override def persistWorkflow(transaction: persistence.Transaction, instance: WorkflowInstance) = { stored += instance; instance }
    })
    val result = executor.execute(null, WorkflowInstance.createFromDefinition(definition))
    // The abort text is the exception's message, then a line with the exception class and the same
    // message.
    val expected = "no stock\nException: java.lang.IllegalStateException: no stock"
    assertEquals(WorkflowInstanceState.Aborted(expected), result.state)
    assertEquals(ActivityInstanceState.Aborted, result.current.state.state)
    assertEquals(Some(expected), result.current.state.error)
    // The instance must still be persisted exactly once even though the run failed.
    assertEquals(Seq(result), stored.toSeq, "the aborted workflow is stored")
  }

  @Test
  def theEngineRunsFromTheStartToTheEndAndWaitsAtATask(): Unit = {
    val end = EndActivityDefinition(UUID.randomUUID(), "End")
    // Builds an executor with the factory's own activities and a repository that hands back its
    // input, then runs a copy of the definition whose start leads to next.
    val run = (next: WorkflowActivityDefinitionOpt) => new WorkflowExecutorImpl(new WorkflowActivityFactory {}, EngineTransactions,
      new persistence.WorkflowInstanceRepository {
        override def persistWorkflow(transaction: persistence.Transaction, instance: WorkflowInstance) = instance
      }).execute(null, WorkflowInstance.createFromDefinition(definition.copy(currentModel = WorkflowModelInfo(Nil,
      StartActivityDefinition(UUID.randomUUID(), "Start", next)))))
    // Start goes straight to End, so both finish and the workflow is Finished.
    val finished = run(Some(end))
    assertEquals(WorkflowInstanceState.Finished, finished.state)
    assertEquals(Seq("Start" -> ActivityInstanceState.Finished, "End" -> ActivityInstanceState.Finished),
      finished.path.map(a => a.definition.name -> a.state.state))
    // Reaching the user task suspends it and pauses the workflow there.
    val waiting = run(Some(userTask))
    assertEquals(WorkflowInstanceState.Paused, waiting.state)
    assertEquals("Review" -> ActivityInstanceState.Suspended, waiting.current.definition.name -> waiting.current.state.state)
  }
}

object WorkflowOutcomeRulesTest {
  type WorkflowActivityDefinitionOpt = Option[com.dravivo.workflows.definition.WorkflowActivityDefinition]

  /**
   * The start activity has no next activity; service() uses this instance only as a holder for its
   * current activity.
   */
  val definition: WorkflowDefinition[ModelOnlyId] = WorkflowDefinition(ModelOnlyId("OrderApproval.ReviewOrder"),
    "OrderApproval.ReviewOrder", WorkflowModelInfo(Nil, StartActivityDefinition(UUID.randomUUID(), "Start", None)))

  /**
   * Shared by every MapEntity in the run, so ids keep rising across tests and no two entities
   * share one.
   */
  private var lastId = 0L

  case class Id(value: Long) extends EntityId

  /** An object held in memory. */
  class MapEntity(val entityType: String) extends EntityInstance {
    lastId += 1
    override val id: EntityId = Id(lastId)
    private val values = mutable.Map.empty[String, Any]
    override def entityTypeIds: List[UUID] = Nil
    override def getCreatedDate: Date = null
    /**
     * An unset member reads as null cast to A, e.g. Outcome before any completion.
     */
    override def getValue[A](member: String): A = values.getOrElse(member, null).asInstanceOf[A]
    override def setValue(member: String, value: Any): Unit = values(member) = value
  }

  object Context extends WorkflowContext

  object Transactions extends TransactionManager {
    /**
     * Each call creates a fresh transaction whose commit does nothing, so entity changes live only
     * in the MapEntity maps.
     */
    override def withTransaction[A](executionContext: ExecutionContext)(fn: Transaction => A): A = fn(new Transaction {
      override def transactionContext: ExecutionContext = executionContext
      override def create(entity: String): EntityInstance = new MapEntity(entity)
      override def commit(instances: EntityInstance*): Unit = ()
      override def withinSavepoint[C](fn: () => C): C = fn()
      // Runs the action at once rather than after a commit.
      override def registerAfterCommit(action: () => Unit): Unit = action()
    })
  }

  object EngineTransactions extends persistence.TransactionManager {
    override def withTransaction[A](context: persistence.WorkflowContext)(fn: persistence.Transaction => A): A = fn(new persistence.Transaction {
      override def transactionContext: persistence.WorkflowContext = context
      // The engine tests must never create entities; any attempt fails with this exception.
      override def create(entity: String): persistence.EntityInstance = throw new UnsupportedOperationException
      override def commit(instance1: persistence.EntityInstance, instances: persistence.EntityInstance*): Unit = ()
      // Evaluates the by-name block directly, with no savepoint.
      override def withinSavepoint[B](fn: => B): B = fn
    })
  }

  /**
   * Discards every message and reports every level disabled.
   */
  object Logger extends ILogNode {
    override def getName: String = "Workflow Engine"
    override def log(level: LogLevel, message: Any, e: Throwable): Unit = ()
    override def isEnabled(level: LogLevel): Boolean = false
  }
}
