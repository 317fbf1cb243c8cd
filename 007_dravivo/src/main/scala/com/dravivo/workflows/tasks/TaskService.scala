/*
 * Moves tasks between states and then wakes their workflow. Each operation converts the task to
 * the repository's generic form, saves a modified copy inside a transaction and asks the backend
 * to trigger the task's workflow. Completing with a named outcome first loads the workflow and
 * checks the name against the outgoing flows of the task's current user activity.
 */
package com.dravivo.workflows.tasks

import java.io.{PrintWriter, StringWriter}
import java.util.Date

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.{OutcomeBasedFlow, UserTaskActivityDefinition, UserTaskOutcomeFlow}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.{Workflow, WorkflowRepository}
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

/**
  * Service that contains the logic to transition a task from one state to another.
  */
class TaskService(logger: Logger, transactionManager: TransactionManager, taskRepository: GenericTaskRepository, workflowRepository: WorkflowRepository, backend: Backend) {

  def changeTaskState(context: ExecutionContext, task: Task[_ <: TaskEntity], taskState: TaskState): Unit = {
    transactionManager.withTransaction(context) {
      transaction =>
        taskRepository.persistTask(transaction, taskRepository.asGenericInstance(task).copy(state = taskState))
    }
    // The trigger runs only after the transaction block has returned.
    backend.triggerWorkflowById(context, task.workflowId)
  }

  def completeWithFailure(context: ExecutionContext, task: Task[_ <: TaskEntity], t: Throwable): Unit = {
    // Turns the throwable into its full printed stack trace, which then becomes the failure
    // message.
    def asString(throwable: Throwable): String = {
      val sw = new StringWriter
      val pw = new PrintWriter(sw)
      throwable.printStackTrace(pw)
      pw.close()
      sw.toString
    }

    completeWithFailure(context, task, asString(t))
  }

  def completeWithFailure(context: ExecutionContext, task: Task[_ <: TaskEntity], message: String): Unit = {
    transactionManager.withTransaction(context) {
      transaction =>
        taskRepository.persistTask(transaction, taskRepository.asGenericInstance(task).copy(endTime = Some(new Date), state = TaskState.Failed(message)))
    }
    logger.debug(s"Completed task '${task.id}' with failure: $message.")
    backend.triggerWorkflowById(context, task.workflowId)
  }

  def completeWithOutcome(context: ExecutionContext, task: Task[_ <: TaskEntity], outcome: String): Unit = {
    logger.trace(s"Attempting to complete task '${task.id}' with outcome: '$outcome'.")
    // Throws if the workflow cannot be loaded; validation also runs before any transaction is
    // opened, so a rejected outcome writes nothing.
    val workflowInstance = workflowRepository.getWorkflow(context, task.workflowId).rightOrElse(error => throw new DravivoRuntimeException(s"Cannot set outcome to task with id ${task.id}: $error"))
    val targetOutcome: UserTaskOutcomeFlow = validateOutcome(workflowInstance, task, outcome)

    transactionManager.withTransaction(context) {
      transaction =>
        completeWithOutcome(transaction, task, targetOutcome)
    }
  }

  /**
   * Records the flow's id and description as the outcome and completes the task; unlike the other
   * operations, the trigger runs inside the caller's transaction, using its context.
   */
  def completeWithOutcome(transaction: Transaction, task: Task[_ <: TaskEntity], outcome: OutcomeBasedFlow): Unit = {
    val genericTask = taskRepository.asGenericInstance(task)
    taskRepository.persistTask(transaction, genericTask.copy(outcomeModelId = Some(outcome.id), outcome = Some(outcome.describe), endTime = Some(new Date), state = TaskState.Completed))
    logger.debug(s"Completed task ${task.id} with outcome: '${outcome.describe()}' (${outcome.id}).")
    backend.triggerWorkflowById(transaction.transactionContext, task.workflowId)
  }

  /**
   * Fails when the task already has an outcome, when it is not among the workflow's current
   * activities, or when that activity is not a user task. Outcome names are matched exactly, so
   * 'approve' finds a flow named 'approve' but not one named 'Approve'.
   */
  private def validateOutcome(workflow: Workflow, task: Task[_], outcome: String): UserTaskOutcomeFlow = {
    if (task.outcome.isDefined) {
      throw new DravivoRuntimeException("Outcome is already set for this task!")
    }

    workflow.current.find(_.taskId.contains(task.id)) match {
      case Some(activity) =>
        activity.definition match {
          case activity: UserTaskActivityDefinition =>
            activity.outgoingFlows.find(_.name == outcome).getOrElse(throw new DravivoRuntimeException(s"Invalid outcome '$outcome' for this task."))
          case _ => throw new DravivoRuntimeException("Current activity is not a task.")
        }
      case None => throw new DravivoRuntimeException("Cannot set outcome for task that is not the current activity of the workflow.")
    }
  }
}
