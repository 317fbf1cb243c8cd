/*
 * A flow value whose outcome is a ModelWorkflowTaskOutcome element, read back through getOutcome.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelTaskOutcomeValue(id: UUID, container: ModelElement) extends ModelFlowValue(id, container) {
  /**
   * Stored as OutcomePointer with isPointer set; the `= _` initializer makes it null until
   * assigned.
   */
  @ModelProperty(name = "OutcomePointer", isPointer = true)
  protected var outcome: ModelWorkflowTaskOutcome = _

  def getOutcome: ModelWorkflowTaskOutcome = {
    outcome
  }
}
