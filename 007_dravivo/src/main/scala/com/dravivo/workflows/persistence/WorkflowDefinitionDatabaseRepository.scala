/*
 * Declares storage of workflow definitions within a Transaction. Persisting turns a definition
 * keyed by WorkflowDefinitionId into one keyed by DatabaseVersionId, and both lookups return
 * Option.
 */
package com.dravivo.workflows.persistence

import com.dravivo.workflows.definition.{DatabaseVersionId, WorkflowDefinition, WorkflowDefinitionId}

trait WorkflowDefinitionDatabaseRepository {
    def getWorkflowDefinition(transaction: Transaction, id: DatabaseVersionId): Option[WorkflowDefinition[DatabaseVersionId]]
    def persistWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition[WorkflowDefinitionId]): WorkflowDefinition[DatabaseVersionId]
    def getDatabaseId(definition: WorkflowDefinition[WorkflowDefinitionId]): Option[DatabaseVersionId]
}
