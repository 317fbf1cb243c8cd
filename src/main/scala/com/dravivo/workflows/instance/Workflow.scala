package com.dravivo.workflows.instance

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.{EntityId, EntityInstance, ExecutionContext, VariableMap}
import com.dravivo.workflows.instance.domainmodel.WorkflowContextInstanceEntity
import com.dravivo.workflows.tasks.Task
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

/** An activity a stored workflow is at, and the task that does it (if it is a task). */
case class CurrentActivity(definition: WorkflowActivityDefinition, taskId: Option[EntityId])

/**
 * A stored workflow as the runtime integration sees it: its object (System.Workflow), the engine's instance behind
 * it, its context object and the activities it is at.
 */
case class Workflow(entityInstance: EntityInstance,
                    instance: WorkflowInstance,
                    context: Option[EntityInstance],
                    current: Seq[CurrentActivity]) {
  def id: EntityId = entityInstance.id

  def describe: String = s"Workflow '${instance.definition.name}' ($id)"
}

/** Reads stored workflows. */
trait WorkflowRepository {
  def getWorkflow(context: ExecutionContext, workflowId: EntityId): Either[String, Workflow]
}

/** The context object a workflow is started for. */
class WorkflowContextInstance(val entity: WorkflowContextInstanceEntity) {
  def entityInstance: EntityInstance = entity.entityInstance
}

/** The variables the expressions of a workflow's activities see. */
object WorkflowVariableMap {
  val WorkflowInstance = "WorkflowInstance"
  val WorkflowContext = "WorkflowContext"
  val UserTask = "UserTask"

  /** The association of a stored workflow to its context object. */
  val ContextAssociation = "System.WorkflowContext_Workflow"

  def createFullMap(workflow: Workflow): VariableMap = new VariableMap(values(workflow))

  def createUserTaskMap(workflow: Workflow, task: Task[_ <: TaskEntity]): VariableMap =
    new VariableMap(values(workflow) + (UserTask -> task.entityWrapper.entityInstance))

  private def values(workflow: Workflow): Map[String, AnyRef] =
    Map[String, AnyRef](WorkflowInstance -> workflow.entityInstance) ++ workflow.context.map(WorkflowContext -> _)
}
