package com.dravivo.workflows.definition

import com.dravivo.workflows.definition.activities.{EndActivityDefinition, StartActivityDefinition}
import com.dravivo.workflows.model.WorkflowsModel
import com.dravivo.workflows.model.workflows.{ModelEndWorkflowActivity, ModelStartWorkflowActivity, ModelWorkflow, ModelWorkflowActivity}

import scala.jdk.CollectionConverters._

/**
 * The workflow definitions of the model, by the workflow's qualified name ("Module.Workflow"). A workflow's flow is
 * its start activity, then its other activities in order, up to its end activity. A definition stored before
 * (storedId finds its System.WorkflowDefinition row by the name) carries the database id of that row.
 */
class WorkflowDefinitionModelRepository(model: WorkflowsModel, storedId: String => Option[DatabaseVersionId] = _ => None) {

  private lazy val definitions: Map[String, WorkflowDefinition[ModelOnlyId]] =
    model.workflows.map(w => w.getQualifiedName -> WorkflowDefinitionModelRepository.toDefinition(w)).toMap

  def getWorkflowDefinition(id: ModelOnlyId): Option[WorkflowDefinition[WorkflowDefinitionId]] =
    definitions.get(id.name).map(definition => storedId(id.name).fold[WorkflowDefinition[WorkflowDefinitionId]](definition)(definition.copy(_)))

  def getWorkflowDefinition(workflowName: String): Option[WorkflowDefinition[WorkflowDefinitionId]] = getWorkflowDefinition(ModelOnlyId(workflowName))

  /** The workflow's context entity (the entity of the objects it runs for). */
  def getContextEntity(workflowName: String): Option[String] =
    model.workflows.find(_.getQualifiedName == workflowName).flatMap(w => Option(w.getContextEntity))
}

object WorkflowDefinitionModelRepository {
  def toDefinition(workflow: ModelWorkflow): WorkflowDefinition[ModelOnlyId] = {
    val activities = workflow.getActivities.asScala.toList
    val name = workflow.getQualifiedName
    val start = activities match {
      case (start: ModelStartWorkflowActivity) :: rest =>
        StartActivityDefinition(start.getId, start.getName, flow(name, rest))
      case _ => throw new IllegalArgumentException(s"Workflow '$name' does not begin with a start activity.")
    }
    WorkflowDefinition(ModelOnlyId(name), name, WorkflowModelInfo(workflow.getAllowedUserRoles.asScala.toList, start))
  }

  /** The definitions of the activities from the first of the list on, linked in order. */
  private def flow(workflowName: String, activities: List[ModelWorkflowActivity]): Option[WorkflowActivityDefinition] =
    activities.foldRight(Option.empty[WorkflowActivityDefinition]) {
      case (end: ModelEndWorkflowActivity, _) => Some(EndActivityDefinition(end.getId, end.getName))
      case (other, _) => throw new IllegalArgumentException(
        s"Activity '${other.getName}' of workflow '$workflowName' is of a kind the engine cannot run (${other.getClass.getSimpleName}).")
    }
}
