/*
 * Abstract base that the outcome and no-value classes extend. It adds nothing beyond
 * ModelElementImpl's id and container.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

abstract class ModelFlowValue(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
