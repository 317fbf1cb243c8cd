/*
 * Runs a workflow instance by executing its current activity again and again inside one
 * transaction, then persists the final instance in that same transaction. The loop ends when the
 * instance is no longer InProgress or when an activity asks to stop. Each step runs within a
 * savepoint of the transaction. The activity's result decides whether to move on to the next
 * activity or stop with a suspended, errored or finished instance. Non-fatal exceptions from an
 * activity become errors instead of escaping.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.engine.activities.{WorkflowActivityExecutionResult, WorkflowActivityFactory}
import com.dravivo.workflows.instance.{WorkflowInstance, WorkflowInstanceState}
import com.dravivo.workflows.persistence.{Transaction, TransactionManager, WorkflowContext, WorkflowInstanceRepository}

import scala.annotation.tailrec
import scala.util.control.NonFatal

class WorkflowExecutorImpl(activityFactory: WorkflowActivityFactory,
                           transactionManager: TransactionManager,
                           workflowInstanceRepository: WorkflowInstanceRepository
                          ) extends WorkflowExecutor {
  /**
   * Cont keeps the loop going with the updated instance, while Stop ends it and returns that
   * instance.
   */
  private sealed trait ExecutionInstruction
  private case class Cont(workflowInstance: WorkflowInstance) extends ExecutionInstruction
  private case class Stop(workflowInstance: WorkflowInstance) extends ExecutionInstruction

  /**
   * The result is whatever the transaction block yields from persisting the loop's final instance.
   */
  override def execute(context: WorkflowContext, workflowInstance: WorkflowInstance): WorkflowInstance = {
    transactionManager.withTransaction(context) { transaction =>
      val executionResult = executeWorkflowInstance(transaction, workflowInstance)
      workflowInstanceRepository.persistWorkflow(transaction, executionResult)
    }
  }

  /**
   * Tail recursion keeps a long chain of Continue results from growing the stack.
   */
  @tailrec
  private def executeWorkflowInstance(transaction: Transaction,
                                      workflowInstance: WorkflowInstance
                                     ): WorkflowInstance = {
    workflowInstance.state match {
      case WorkflowInstanceState.InProgress =>
        executeCurrentActivity(transaction, workflowInstance) match {
          case Cont(workflowInstance) =>
            executeWorkflowInstance(transaction, workflowInstance)
          case Stop(workflowInstance) =>
            workflowInstance
        }
      // In any other state no activity runs and the instance comes back unchanged.
      case _ =>
        workflowInstance
    }
  }

  private def executeCurrentActivity(transaction: Transaction,
                                     workflowInstance: WorkflowInstance
                                    ): ExecutionInstruction = {

    // Turns non-fatal exceptions thrown by the activity into an Error result
    def handleException(fn: => WorkflowActivityExecutionResult): WorkflowActivityExecutionResult = {
      try {
        fn
      } catch {
        case NonFatal(ex) =>
          WorkflowActivityExecutionResult.Error(ex.getMessage, Some(ex))
      }
    }

    // The instruction built in this block is the savepoint's result.
    transaction.withinSavepoint {
      val activity = activityFactory.create(workflowInstance.current.definition)

      val result = handleException(activity.execute(workflowInstance))

      result match {
        case WorkflowActivityExecutionResult.Continue(nextActivity) =>
          // The next activity becomes the current one, so the loop runs it on the following pass.
          Cont(workflowInstance.transitionTo(workflowInstance.createActivityInstance(nextActivity)))
        case WorkflowActivityExecutionResult.Suspend =>
          Stop(workflowInstance.suspend)
        case WorkflowActivityExecutionResult.Error(msg, ex) =>
          // Error("timeout", Some(ex)) records "timeout\nException: " followed by ex.toString,
          // while Error("timeout", None) records just "timeout".
          Stop(workflowInstance.error(msg + ex.map(t => "\nException: " + t.toString).getOrElse("")))
        case WorkflowActivityExecutionResult.EndWorkflow =>
          Stop(workflowInstance.finish)
      }
    }
  }
}
