/*
 * A flow value that carries a boolean outcome, read back through getOutcome.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelBooleanOutcomeValue(id: UUID, container: ModelElement) extends ModelFlowValue(id, container) {
  /**
   * The `= _` initializer makes this false until a value is assigned.
   */
  @ModelProperty(name = "Outcome")
  protected var outcome: Boolean = _

  def getOutcome: Boolean = {
    outcome
  }
}
