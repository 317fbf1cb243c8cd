/*
 * Registers four named runtime user actions that connect the host runtime to the workflow engine.
 * They run a workflow, run a system task's microflow and choose its outgoing flow from the result,
 * determine a user task's target users through a microflow, and run a user task's on-created
 * microflow. Each task action converts the runtime context, loads the task and its workflow,
 * narrows the current activity definition with findDefinition, and calls the microflow through
 * callMicroflow inside a transaction. On any throwable the task actions mark the task failed and
 * rethrow. register must run before any of these action names can be invoked.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.value.DravivoValue
import com.dravivo.shared.util.StringUtils.substringAfterLast
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.instance.WorkflowVariableMap
import com.dravivo.workflows.internal.EitherOps
import com.dravivo.workflows.tasks._
import java.util

import com.dravivo.workflows.external._

import scala.jdk.CollectionConverters._

object WorkflowUserActions {

  /**
   * These strings are the registry keys, so callers must use exactly these names to reach the
   * matching trigger method.
   */
  val ExecuteWorkflow                 = "DravivoWorkflows-ExecuteWorkflow"
  val ExecuteSystemTask               = "DravivoWorkflows-ExecuteSystemTask"
  val ExecuteUserTargetDetermination  = "DravivoWorkflows-ExecuteUserTargetDetermination"
  val ExecuteUserTaskOnCreatedEvent   = "DravivoWorkflows-ExecuteUserTaskOnCreatedEvent"

  /**
   * One WorkflowUserActions instance is shared by all four lambdas, and each lambda only forwards
   * the context and the raw parameter array.
   */
  def register(mxRuntime: MxRuntime, workflowComponent: WorkflowComponent): Unit = {

    val wfua = new WorkflowUserActions(workflowComponent)

    mxRuntime.getActionRegistry.registerUserAction(
      ExecuteWorkflow, (context: IContext, parameters: Array[AnyRef]) => wfua.triggerWorkflowAction(context, parameters))

    mxRuntime.getActionRegistry.registerUserAction(
      ExecuteSystemTask, (context: IContext, parameters: Array[AnyRef]) => wfua.triggerSystemTaskAction(context, parameters))

    mxRuntime.getActionRegistry.registerUserAction(
      ExecuteUserTargetDetermination, (context: IContext, parameters: Array[AnyRef]) => wfua.triggerUserTargetDeterminationAction(context, parameters))

    mxRuntime.getActionRegistry.registerUserAction(
      ExecuteUserTaskOnCreatedEvent, (context: IContext, parameters: Array[AnyRef]) => wfua.triggerUserTaskOnCreatedEventAction(context, parameters))

  }
}

class WorkflowUserActions(workflowComponent: WorkflowComponent) {

  @inline
  private def workflowsModule = workflowComponent.workflowsModule

  /**
   * Every `throw exception(...)` logs the message at error level before the exception is thrown.
   */
  private def exception(message: String): DravivoRuntimeException = {
    workflowsModule.logger.error(message)
    new DravivoRuntimeException(message)
  }

  /**
   * Runs a workflow by id. A Left from controller.run is only logged and never thrown, at error
   * level when logError is true and at trace level otherwise. Throwables raised by run are logged
   * and rethrown.
   */
  def triggerWorkflowAction(context: IContext, parameters: Array[AnyRef]): Unit = {

    parameters match {
      // Matches only an array of exactly two elements with these runtime types. For example,
      // Array(id, null) or a three-element array falls through to the default case.
      case Array(workflowId: IDravivoIdentifier, logError: java.lang.Boolean) =>
        try { workflowsModule.controller.run(DravivoWorkflowContext.fromRuntimeContext(context),
                                             DravivoEntityId.fromDravivoIdentifier(workflowId)) match {
          case Right(_) =>
          case Left(error) if logError => workflowsModule.logger.error(s"Unable to run workflow: $error")
          case Left(error) => workflowsModule.logger.trace(s"Unable to run workflow: $error")
        }
        } catch {
          case t: Throwable =>
            workflowsModule.logger.error(s"Error while executing workflow '${workflowId.toLong}': '${t.getMessage}'.", t)
            throw t
        }

      // Any other shape, including an empty array, is logged and thrown with the received values
      // listed.
      case _ =>
        throw exception(
          "Error while executing workflow: parameters don't match, expected workflow id, but got " +
            s"${parameters.mkString(", ")}.")
    }
  }

  def triggerUserTargetDeterminationAction(context: IContext, parameters: Array[AnyRef]): Unit = {

    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    // Loads the workflow and the user-task definition, runs the targeting microflow, then either
    // fails the task or stores its target users and moves it to Targeted.
    def runMicroflowForTask(task: UserTask, taskId: IDravivoIdentifier): Unit = {
      try {
        val workflow = findWorkflow(workflowContext, task)
        val definition = findDefinition(workflow, task) { case a: UserTaskActivityDefinition => a}

        // Only microflow-based targeting is handled. Any other targeting throws here, and the
        // catch below turns that into a task failure.
        definition.userTargeting match {
          case userTargeting: MicroflowBasedUserTarget =>
            workflowsModule.logger.debug(s"Starting microflow based user target determination for task '${taskId.toLong}'.")
            // The microflow call and the persistence of target users share one transaction.
            workflowsModule.transactionManager.withTransaction(workflowContext) { transaction =>
              val userList: util.List[IDravivoObject] =
                callMicroflow(context, WorkflowVariableMap.createUserTaskMap(workflow, task), userTargeting.microflowCallSettings)

              // With an empty result no targets are persisted and the task is completed with
              // failure instead of reaching Targeted.
              if (userList.isEmpty) {
                workflowsModule.taskService.completeWithFailure(workflowContext, task, "No users match the specified constraint.")
                workflowsModule.logger.warn(
                  s"${workflow.describe}' could not determine target users '${taskId.toLong}' resulting in no target users.")
              } else {
                val repository = workflowsModule.repositories.userTaskRepository
                // Each returned object's id becomes one target user, in the order and count the
                // microflow returned, including repeats.
                val targetUsers = userList.asScala.map(user => DravivoEntityId.fromDravivoIdentifier(user.getId))
                // The copy with targetUsers is what gets persisted. The later changeTaskState
                // still receives the original task value.
                repository.persistTask(transaction,
                                       task.copy(targetUsers = targetUsers.toList))
                workflowsModule.logger.trace(s"User target determination task '${taskId.toLong}' completed successfully.")
                workflowComponent.workflowsModule.taskService.changeTaskState(workflowContext, task, TaskState.Targeted)
              }
            }

          case _ =>
            throw exception("Error while executing task user targeting determination: microflow call is not" +
              " configured for the user task.")
        }
      } catch {
        // Marks the task failed and rethrows so the runtime caller also sees the error. Errors
        // already raised through exception() are therefore logged a second time here.
        case t: Throwable =>
          workflowsModule.logger.error(s"Error while executing user target determination task ${taskId.toLong}: ${t.getMessage}", t)
          workflowsModule.taskService.completeWithFailure(workflowContext, task, t)
          throw t
      }
    }

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        workflowsModule.repositories.userTaskRepository
          .getTask(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))
          .fold(logFailureToFindTask(taskId))(runMicroflowForTask(_, taskId))
      case _ =>
        throw exception("Error while executing task user targeting determination: parameters don't match, expected task id, " +
          s"but got ${parameters.mkString(", ")}.")
    }

    def logFailureToFindTask(taskId: IDravivoIdentifier): Unit = {
      workflowsModule.logger.error(s"Can't find user task '${taskId.toLong}'.")
    }
  }

  def triggerSystemTaskAction(context: IContext, parameters: Array[AnyRef]): Unit = {

    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    // Runs the system task's microflow and completes the task with the outgoing flow whose value
    // matches the result.
    def runMicroflowForTask(task: GenericTask, taskId: IDravivoIdentifier): Unit = {

      try {
        val workflow = findWorkflow(workflowContext, task)

        val definition = findDefinition(workflow, task) { case a: CallMicroflowTaskActivityDefinition => a }
        val microflowName = definition.callSettings.microflowName
        workflowComponent.workflowsModule.logger.debug(s"Starting microflow for system task '${taskId.toLong}'.")

        workflowsModule.transactionManager.withTransaction(workflowContext) { transaction =>
          val variableMap = WorkflowVariableMap.createFullMap(workflow)
          // Wraps the microflow result for matching. Null or Void becomes an empty value. A String
          // is looked up among the enumeration values when the microflow's return type is an
          // enumeration, and is kept as the string otherwise. Any other value is wrapped as is.
          val result = callMicroflow[Any](context, variableMap, definition.callSettings) match {
            case null | _: Void => new DravivoEvaluatedCondition(DravivoValue.empty)
            case result: String =>
              val value = Option(workflowComponent.core.getReturnType(microflowName).getEnumeration) // null for non-enumeration types
                .map(enumeration => enumeration.getEnumValues.get(result))
                .getOrElse(result) // not an enumeration type
              new DravivoEvaluatedCondition(DravivoValue(value))
            case result => new DravivoEvaluatedCondition(DravivoValue(result.asInstanceOf[AnyRef]))
          }

          // The first outgoing flow whose value matches wins. If none matches, this throws inside
          // the transaction and the catch fails the task.
          val outcome = definition.outgoingFlows
            .find(r => result.matches(r.value))
            .getOrElse(throw new DravivoRuntimeException(
              "Can't find the outcome corresponding to the microflow result."))

          // Completion uses the same transaction as the microflow call.
          workflowComponent.workflowsModule.taskService.completeWithOutcome(transaction, task, outcome)
          workflowsModule.logger.trace(s"Microflow '$microflowName' for system task '${taskId.toLong}' completed successfully.")
        }
      } catch {
        case t: Throwable =>
          workflowsModule.logger.error(s"Error while executing microflow for system task '${taskId.toLong}': '${t.getMessage}'.", t)
          workflowsModule.taskService.completeWithFailure(workflowContext, task, t)
          throw t
      }
    }

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        workflowsModule.repositories.taskRepository
          .getTask(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))
          .fold(throw exception(s"Can't find system task '${taskId.toLong}'."))(runMicroflowForTask(_, taskId))
      case _ =>
        throw exception("Error while executing system task: parameters don't match, expected task id, but got " +
          s"${parameters.mkString(", ")}.")
    }
  }

  def triggerUserTaskOnCreatedEventAction(context: IContext, parameters: Array[AnyRef]): Unit = {

    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    // Runs the user task's on-created microflow and then moves the task to InProgress.
    def runMicroflowForTask(task: UserTask, taskId: IDravivoIdentifier): Unit = {
      try {
        val workflow = findWorkflow(workflowContext, task)
        val definition = findDefinition(workflow, task) { case a: UserTaskActivityDefinition => a}
        // When no on-created settings exist this throws, and the catch fails the task.
        val callSettings = definition.onCreated
          .getOrElse(throw exception(s"On-created event for user task '${taskId.toLong}' is not configured."))

        val variableMap = WorkflowVariableMap.createUserTaskMap(workflow, task)

        // The transaction covers only the microflow call, and its result is discarded.
        workflowsModule.transactionManager.withTransaction(workflowContext)(_ => callMicroflow[Any](context, variableMap, callSettings))
        workflowsModule.logger.trace(s"On-created event for user task '${taskId.toLong}' completed successfully.")
        // The state change happens after the transaction, so a throwing microflow leaves the state
        // unchanged and the task is failed instead.
        workflowComponent.workflowsModule.taskService.changeTaskState(workflowContext, task, TaskState.InProgress)

      } catch {
        case t: Throwable =>
          workflowsModule.logger.error(s"Error while executing on-created event for user task '${taskId.toLong}': '${t.getMessage}'.", t)
          workflowsModule.taskService.completeWithFailure(workflowContext, task, t)
          throw t
      }
    }

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        // This is logged before the task lookup, so it also appears for ids whose task can't be
        // found.
        workflowComponent.workflowsModule.logger.debug(
          s"Starting on-created event for user task '${taskId.toLong}'.")

        workflowsModule.repositories.userTaskRepository
          .getTask(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))
          .fold(logFailureToFindTask(taskId))(runMicroflowForTask(_, taskId))

      case _ =>
        throw exception(
          "Error while executing on-created event for user task: parameters don't match, expected" +
            s" task id, but got ${parameters.mkString(", ")}.")
    }

    def logFailureToFindTask(taskId: IDravivoIdentifier): Unit = {
      workflowsModule.logger.error(s"Can't find user task '${taskId.toLong}'.")
    }
  }

  /**
   * The repository returns an Either. A Left is turned into an exception that carries the
   * repository's error text.
   */
  private def findWorkflow(workflowContext: ExecutionContext, task: Task[_]): Workflow = {
    EitherOps
      .EitherOps(workflowComponent.workflowsModule.repositories.workflowRepository.getWorkflow(workflowContext, task.workflowId))
      .rightOrElse(error =>
        throw new DravivoRuntimeException(
          s"Cannot find workflow associated with the task '${task.id}': " + error))
  }

  /**
   * Searches workflow.current for the activity whose optional taskId contains the task's id and
   * narrows its definition with pf. It throws both when no activity matches and when pf doesn't
   * accept the definition type, for example a user task whose activity isn't a
   * UserTaskActivityDefinition.
   */
  def findDefinition[A](workflow: Workflow, task: Task[_])(
      pf: PartialFunction[WorkflowActivityDefinition, A]): A = {
    workflow.current
      .find(_.taskId.contains(task.id))
      .map(_.definition)
      .collect(pf)
      .getOrElse(
        throw new DravivoRuntimeException(
          s"Can't find the activity corresponding to the task '${task.id}'."))
  }

  /**
   * Evaluates each parameter expression against the variable map and calls the named microflow
   * with inTransaction(false) under the given context. The result is cast to T without any check,
   * so callers must pick a matching type or use Any.
   */
  private def callMicroflow[T](context: IContext,
                               variableMap: VariableMap,
                               callSettings: MicroflowCallSettings): T = {

    val workflowContext     = DravivoWorkflowContext.fromRuntimeContext(context)
    val MicroflowCallSettings(microflowName, parameters) = callSettings
    // parameters are passed by their short name; enumeration values by their identifier
    val evaluatedParameters: Map[String, AnyRef] = parameters.map { parameter =>
      // Keys use only the text after the last dot, for example "Module.Order" becomes "Order". If
      // two parameters share a short name, toMap keeps the later value.
      substringAfterLast(parameter.name, ".") -> (parameter.expression.evaluate(workflowContext, variableMap) match {
        case enumValue: IMetaEnumValue => enumValue.getIdentifier
        case value => value
      })
    }.toMap

    // This only changes the log line, which lists parameter names and values when there are any.
    if (evaluatedParameters.isEmpty)
      workflowComponent.workflowsModule.logger.debug(s"Starting microflow '$microflowName'.")
    else
      workflowComponent.workflowsModule.logger.debug(
        s"Starting microflow '$microflowName' " +
          s"with values for parameters ${evaluatedParameters.keys.mkString(", ")} " +
          s"(${evaluatedParameters.values.mkString(", ")}).")

    // withParams expects a java Map<String, Object>, hence the Map[String, AnyRef] type above.
    workflowComponent.core
      .microflowCall(microflowName)
      .inTransaction(false)
      .withParams(evaluatedParameters.asJava)
      .execute(context)
      .asInstanceOf[T]

  }

}
