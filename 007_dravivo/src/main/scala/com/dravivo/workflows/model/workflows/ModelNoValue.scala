/*
 * A flow value with no payload; it adds no members to ModelFlowValue.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

class ModelNoValue(id: UUID, container: ModelElement) extends ModelFlowValue(id, container) {
}
