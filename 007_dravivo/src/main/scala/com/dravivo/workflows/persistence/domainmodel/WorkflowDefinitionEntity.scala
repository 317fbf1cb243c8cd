/*
 * Typed view over workflow definition records, with a name accessor keyed by a private attribute
 * name. A loader that only the persistence package can call fetches a record from a Backend and
 * wraps it.
 */
package com.dravivo.workflows.persistence.domainmodel

import com.dravivo.workflows.persistence.{EntityId, EntityInstance, WorkflowContext, Backend}

case class WorkflowDefinitionEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id
  def getName: String = entityInstance.getValue(WorkflowDefinitionEntity.Attributes.Name)
  def setName(name: String): Unit = entityInstance.setValue(WorkflowDefinitionEntity.Attributes.Name, name)
}

object WorkflowDefinitionEntity {
  val Entity = "System.WorkflowDefinition"
  private object Attributes {
    val Name = "Name"
  }

  /**
   * Looks the id up within the given context and wraps any result, so a missing record passes
   * through as None.
   */
  private[persistence] def read(backend: Backend, context: WorkflowContext, id: EntityId): Option[WorkflowDefinitionEntity] = {
    backend
        .retrieveById(context, id)
        .map(WorkflowDefinitionEntity.apply)
  }
}
