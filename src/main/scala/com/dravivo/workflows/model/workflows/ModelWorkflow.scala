package com.dravivo.workflows.model.workflows

import java.util
import java.util.{Collections, UUID}

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * A workflow document of a module: the entity of the object it runs for, the user roles that may start it and its
 * activities in the order of the flow.
 */
class ModelWorkflow(id: UUID, container: ModelElement) extends ModelDocument {
  @ModelProperty(name = "Name")
  protected var name: String = _

  @ModelProperty(name = "ContextEntity")
  protected var contextEntity: String = _

  @ModelProperty(name = "AllowedUserRoles", elementType = classOf[String])
  protected var allowedUserRoles: util.List[String] = new util.ArrayList[String]()

  @ModelProperty(name = "Activities", elementType = classOf[ModelWorkflowActivity])
  protected var activities: util.List[ModelWorkflowActivity] = new util.ArrayList[ModelWorkflowActivity]()

  def getId: UUID = id
  override def getName: String = name
  def getContextEntity: String = contextEntity
  def getAllowedUserRoles: util.List[String] = Collections.unmodifiableList(allowedUserRoles)
  def getActivities: util.List[ModelWorkflowActivity] = Collections.unmodifiableList(activities)
}

/** An activity of a workflow's flow. */
abstract class ModelWorkflowActivity(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name")
  protected var name: String = _

  def getId: UUID = id
  def getName: String = name
}

/** The activity a workflow ends at. */
class ModelEndWorkflowActivity(id: UUID, container: ModelElement) extends ModelWorkflowActivity(id, container)

/** An outcome of an activity, which a flow leaves the activity for. */
abstract class ModelOutcome(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
