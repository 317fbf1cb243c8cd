/*
 * Stores workflow definitions as database entities holding only their name, and rebuilds full
 * definitions by looking that name up in the model repository. Persisting inserts a new entity
 * unless the definition already carries a database id, in which case the stored copy is re-read.
 */
package com.dravivo.workflows.persistence

import com.dravivo.workflows.definition.{DatabaseVersionId, ModelOnlyId, WorkflowDefinition, WorkflowDefinitionId, WorkflowDefinitionModelRepository}
import com.dravivo.workflows.persistence.domainmodel.WorkflowDefinitionEntity

class WorkflowDefinitionDatabaseRepositoryImpl(backend: Backend, modelRepository: WorkflowDefinitionModelRepository)
  extends WorkflowDefinitionDatabaseRepository {

  /**
   * Returns None when the entity is absent or the model repository has no definition under its
   * stored name; otherwise the model definition comes back with its id replaced by the database
   * id.
   */
  override def getWorkflowDefinition(transaction: Transaction, id: DatabaseVersionId): Option[WorkflowDefinition[DatabaseVersionId]] = {
    WorkflowDefinitionEntity.read(backend, transaction.transactionContext, id.entityId)
      .flatMap(
        entity => modelRepository.getWorkflowDefinition(ModelOnlyId(entity.getName))
      ).map(_.copy(id))
  }

  override def persistWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition[WorkflowDefinitionId]): WorkflowDefinition[DatabaseVersionId] = {
    getDatabaseId(definition).fold(
      insertWorkflowDefinition(transaction, definition)
    ){
      databaseId =>
        // The get throws if the id matches no readable entity or model definition.
        getWorkflowDefinition(transaction, databaseId).get
    }
  }

  override def getDatabaseId(definition: WorkflowDefinition[WorkflowDefinitionId]): Option[DatabaseVersionId] = {
    definition.id match {
      case databaseVersionId: DatabaseVersionId => Some(databaseVersionId)
      case _ => None
    }
  }

  private def insertWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition[WorkflowDefinitionId]): WorkflowDefinition[DatabaseVersionId] = {
    val entity = new WorkflowDefinitionEntity(transaction.create(WorkflowDefinitionEntity.Entity))
    entity.setName(definition.name)
    transaction.commit(entity.entityInstance)
    definition.copy(id = DatabaseVersionId(entity.getId))
  }
}
