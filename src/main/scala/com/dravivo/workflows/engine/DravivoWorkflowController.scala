/*
 * Carries out the runtime's workflow requests against stored instances. Each public method turns
 * the caller's context into both the runtime context and the persistence workflow context, then
 * works inside one transaction of the persistence transaction manager. instantiateWorkflow builds
 * an in-progress instance at the definition's start activity, persists it, links the context
 * object and commits. run and getWorkflow rebuild a stored instance with load, and run hands it to
 * the executor only when it is in progress. toWorkflow turns any stored instance into the Workflow
 * view, with its context object and, for a task activity it is at, the task that does it.
 */
package com.dravivo.workflows.engine

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.{DatabaseVersionId, ModelOnlyId, WorkflowDefinitionModelRepository}
import com.dravivo.workflows.definition.activities.{CallMicroflowTaskActivityDefinition, UserTaskActivityDefinition}
import com.dravivo.workflows.external.{EntityId, ExecutionContext, WorkflowContext => ExternalWorkflowContext}
import com.dravivo.workflows.external.runtimeintegration.{DravivoEntityId, DravivoEntityInstance, DravivoWorkflowContext}
import com.dravivo.workflows.instance._
import com.dravivo.workflows.persistence
import com.dravivo.workflows.persistence.domainmodel.{WorkflowContextInstanceEntity, WorkflowInstanceEntity}
import com.dravivo.workflows.persistence.{Backend, Transaction, TransactionManager, WorkflowDefinitionDatabaseRepository, WorkflowInstanceRepository}

import scala.jdk.CollectionConverters._

/**
 * The controller the runtime integration works with: start (WorkflowControllerImpl) runs a new instance at once;
 * instantiateWorkflow stores a new instance for its context object, and run loads a stored instance and runs it on
 * through the executor. It also reads stored workflows for the runtime integration.
 */
class DravivoWorkflowController(core: InternalCore,
                                logger: ILogNode,
                                definitionModelRepository: WorkflowDefinitionModelRepository,
                                workflowExecutor: WorkflowExecutor,
                                transactionManager: TransactionManager,
                                instanceRepository: WorkflowInstanceRepository,
                                definitionDatabaseRepository: WorkflowDefinitionDatabaseRepository,
                                backend: Backend)
  extends WorkflowControllerImpl(logger, definitionModelRepository, workflowExecutor) with WorkflowRepository {

  /**
   * Pairs the runtime context behind the caller's context with the persistence context built from
   * it. runtimeContext throws IllegalArgumentException for a context not made by
   * DravivoWorkflowContext.fromRuntimeContext, so each public method fails that way before any
   * transaction opens.
   */
  private def contexts(context: ExecutionContext) = {
    val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
    (runtimeContext, persistence.WorkflowContext.fromRuntimeContext(runtimeContext))
  }

  /**
   * Converts an engine id to a persistence id through the runtime identifier both of them wrap.
   */
  private def persistenceId(id: EntityId) = persistence.EntityId.fromDravivoIdentifier(DravivoEntityId.getDravivoIdentifier(id))

  override def instantiateWorkflow(context: ExternalWorkflowContext, workflowName: String,
                                   workflowContextInstance: WorkflowContextInstance): Workflow = {
    // The definition comes from the model by name, not from the database, and an unknown name
    // throws before any transaction opens.
    val definition = definitionModelRepository.getWorkflowDefinition(ModelOnlyId(workflowName))
      .getOrElse(throw new DravivoRuntimeException(s"Cannot find workflow definition for $workflowName"))
    val (runtimeContext, workflowContext) = contexts(context)
    val contextObject = DravivoEntityInstance.getDravivoObject(workflowContextInstance.entityInstance)
    transactionManager.withTransaction(workflowContext) { transaction =>
      // persistWorkflow hands back the instance with its stored row; if no row came back, the next
      // line throws before anything is committed.
      val instance = instanceRepository.persistWorkflow(transaction, WorkflowInstance.createFromDefinition(definition))
      val entity = instance.entity.getOrElse(throw new DravivoRuntimeException(s"Workflow '$workflowName' was not stored."))
      // The context link can only be set once the stored row exists, and
      // commit(entity.entityInstance) then writes that change.
      entity.setContext(WorkflowContextInstanceEntity(persistence.EntityInstance.fromDravivoObject(runtimeContext, contextObject)))
      transaction.commit(entity.entityInstance)
      logger.debug(s"Instantiated workflow '$workflowName' (${entity.getId}).")
      // The Workflow is built from the in-memory instance, still at its start activity, because
      // nothing runs it here.
      toWorkflow(runtimeContext, instance)
    }
  }

  /**
   * Example: a stored workflow that is Paused returns Left("Workflow '…' is not in progress
   * (Paused).") and the executor is never called. Only an InProgress instance reaches execute, and
   * the instance execute returns becomes the Right value.
   */
  override def run(context: ExecutionContext, workflowId: EntityId): Either[String, Workflow] = {
    val (runtimeContext, workflowContext) = contexts(context)
    transactionManager.withTransaction(workflowContext) { transaction =>
      load(transaction, persistenceId(workflowId)) match {
        case None => Left(s"Workflow '$workflowId' does not exist.")
        case Some(instance) if instance.state != WorkflowInstanceState.InProgress =>
          Left(s"Workflow '$workflowId' is not in progress (${instance.state}).")
        case Some(instance) => Right(toWorkflow(runtimeContext, workflowExecutor.execute(workflowContext, instance)))
      }
    }
  }

  /**
   * Reads without running: a missing id gives Left, and a stored workflow in any state gives
   * Right.
   */
  override def getWorkflow(context: ExecutionContext, workflowId: EntityId): Either[String, Workflow] = {
    val (runtimeContext, workflowContext) = contexts(context)
    transactionManager.withTransaction(workflowContext) { transaction =>
      load(transaction, persistenceId(workflowId)).map(toWorkflow(runtimeContext, _)).toRight(s"Workflow '$workflowId' does not exist.")
    }
  }

  /** The stored instance: its definition (by the stored definition's name) and its activities in the order run. */
  private def load(transaction: Transaction, id: persistence.EntityId): Option[WorkflowInstance] =
    // A missing row gives None, but a row whose definition or any of whose activity names has left
    // the model throws instead.
    WorkflowInstanceEntity.read(backend, transaction.transactionContext, id).map { entity =>
      val definition = definitionDatabaseRepository.getWorkflowDefinition(transaction, DatabaseVersionId(entity.getDefinitionId))
        .getOrElse(throw new DravivoRuntimeException(s"The definition of workflow '${entity.getName}' is no longer in the model."))
      // Activities are looked up by name; if two share a name, toMap keeps the last one.
      val activities = definition.currentModel.activities.map(a => a.name -> a).toMap
      val path = entity.activities.map { activity =>
        val activityDefinition = activities.getOrElse(activity.getName, throw new DravivoRuntimeException(
          s"Activity '${activity.getName}' of workflow '${entity.getName}' is no longer in the model."))
        // The nullable stored error and end time become Options, and each rebuilt activity keeps
        // its stored row so that taskOf can find its task.
        WorkflowActivityInstance(activityDefinition,
          WorkflowActivityInstanceState(activity.getStartTime, activity.getState, Option(activity.getError), Option(activity.getEndTime)),
          Some(activity))
      }.toVector
      // The rebuilt instance gets a new in-memory id on every load; the stored entity in the last
      // field is what ties it to its row.
      WorkflowInstance(WorkflowInstanceId.newInstance(), definition, path,
        WorkflowInstanceState.from(entity.getState, entity.getReason), Some(entity))
    }

  /**
   * Needs a persisted instance: one without an entity throws.
   */
  private def toWorkflow(runtimeContext: com.dravivo.systemwideinterfaces.core.IContext, instance: WorkflowInstance): Workflow = {
    val entity = instance.entity.getOrElse(throw new DravivoRuntimeException("The workflow is not stored."))
    val workflowObject = persistence.EntityInstance.getDravivoObject(entity.entityInstance)
    // The association is read as a runtime identifier. A null value, a value of another type, or
    // an id the core cannot retrieve leaves the context None.
    val contextObject = Option(workflowObject.getValue[AnyRef](runtimeContext, WorkflowVariableMap.ContextAssociation)).collect {
      case id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier => id
    }.flatMap(id => Option(core.retrieveId(runtimeContext, id))).map(DravivoEntityInstance.fromDravivoObject(runtimeContext, _))
    // Only an in-progress or paused instance reports a current activity, the last of its path;
    // finished and aborted ones report none.
    val current = instance.state match {
      case WorkflowInstanceState.InProgress | WorkflowInstanceState.Paused =>
        Seq(CurrentActivity(instance.current.definition, taskOf(runtimeContext, instance.current)))
      case _ => Nil
    }
    Workflow(DravivoEntityInstance.fromDravivoObject(runtimeContext, workflowObject), instance, contextObject, current)
  }

  /** The stored task that does a task activity. */
  private def taskOf(runtimeContext: com.dravivo.systemwideinterfaces.core.IContext, activity: WorkflowActivityInstance): Option[EntityId] =
    (activity.definition, activity.entity) match {
      // Only a user or microflow task activity that has a stored row can have a task; every other
      // case gives None.
      case (_: UserTaskActivityDefinition | _: CallMicroflowTaskActivityDefinition, Some(activityEntity)) =>
        val activityId = persistence.EntityId.getDravivoIdentifier(activityEntity.getId)
        // The string is not interpolated: $activity is the XPath variable that setVariable fills.
        // The first task found is taken, and none found gives None.
        core.createXPathQuery("//System.WorkflowTask[System.WorkflowTask_WorkflowActivity = $activity]")
          .setVariable("activity", activityId.toLong).execute(runtimeContext).asScala.headOption.map(task => DravivoEntityId.fromDravivoIdentifier(task.getId))
      case _ => None
    }
}
