/*
 * Abstract base for split outcomes that adds no members to ModelOutcome.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

abstract class ModelExclusiveSplitOutcome(id: UUID, container: ModelElement) extends ModelOutcome(id, container)
