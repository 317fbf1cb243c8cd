/*
 * Wraps a generic backend record of a workflow instance, giving typed getters and setters over
 * string-keyed attributes and associations. The companion's read loads the record by id, then
 * loads its related activity records and orders them by index. The engine state is stored as the
 * enumeration name and parsed back when read.
 */
package com.dravivo.workflows.persistence.domainmodel

import com.dravivo.workflows.persistence.domainmodel.WorkflowInstanceEntity.WorkflowInstanceState
import com.dravivo.workflows.persistence.{Backend, EntityId, EntityInstance, WorkflowContext}

object WorkflowInstanceEntity {
  val Entity = "System.Workflow"
  private object Attributes {
    val Name = "Name"
    val EngineState = "State"
    val Reason = "Reason"
  }
  /**
   * Context and Definition are used as keys holding ids, while Activities is the path
   * retrieveByPath follows from the workflow record.
   */
  private object Associations {
    val Context = "System.WorkflowContext_Workflow"
    val Activities = "System.WorkflowActivity_Workflow"
    val Definition = "System.Workflow_WorkflowDefinition"
  }

  object WorkflowInstanceState extends Enumeration {
    type WorkflowInstanceState = Value

    val Paused: WorkflowInstanceState = Value("Paused")
    val InProgress: WorkflowInstanceState = Value("InProgress")
    val Finished: WorkflowInstanceState = Value("Finished")
    val Aborted: WorkflowInstanceState = Value("Aborted")
  }

  /**
   * Returns None when no record has workflowId, and activities are fetched only after the workflow
   * record is found.
   */
  def read(backend: Backend, context: WorkflowContext, workflowId: EntityId): Option[WorkflowInstanceEntity] = {
    backend
      .retrieveById(context, workflowId)
      .map { workflowEntity =>
        val activityEntities = backend.retrieveByPath(context, workflowEntity, Associations.Activities)
        WorkflowInstanceEntity(
          workflowEntity,
          activityEntities.map(WorkflowActivityInstanceEntity(_)).sortBy(_.getIndex)
        )
      }
  }
}

case class WorkflowInstanceEntity(entityInstance: EntityInstance, activities: List[WorkflowActivityInstanceEntity]) {
  import WorkflowInstanceEntity._

  def getId: EntityId = entityInstance.id

  def getName: String = entityInstance.getValue[String](Attributes.Name)
  def setName(name: String): Unit = entityInstance.setValue(Attributes.Name, name)

  def getState: WorkflowInstanceState.Value = {
    // withName throws NoSuchElementException for a stored string that is not one of the four
    // names, such as "Done"; a stored "Paused" maps to Paused.
    WorkflowInstanceState.withName(entityInstance.getValue[String](Attributes.EngineState))
  }
  def setState(state: WorkflowInstanceState.Value): Unit = {
    // toString gives the name passed to Value(...), so Finished is stored as "Finished", which
    // getState parses back.
    entityInstance.setValue(Attributes.EngineState, state.toString)
  }

  def setContext(workflowContext: WorkflowContextInstanceEntity): Unit = entityInstance.setValue(Associations.Context, workflowContext.getId)
  /** The association holds the context's id; the context itself is retrieved through the backend. */
  def getContext(backend: Backend, context: WorkflowContext): Option[WorkflowContextInstanceEntity] =
    // A null stored id becomes None through Option, so no lookup is made when no context is set.
    Option(entityInstance.getValue[EntityId](Associations.Context)).flatMap(backend.retrieveById(context, _)).map(WorkflowContextInstanceEntity(_))

  def getDefinitionId: EntityId = entityInstance.getValue[EntityId](Associations.Definition)
  def setDefinitionId(id: EntityId): Unit = entityInstance.setValue(Associations.Definition, id)

  def getReason: String = entityInstance.getValue[String](Attributes.Reason)
  def setReason(reason: String): Unit = entityInstance.setValue(Attributes.Reason, reason)
}
