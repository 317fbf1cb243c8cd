/*
 * A flow value that carries an enumeration outcome held as a String, read back through getOutcome.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelEnumerationValueOutcomeValue(id: UUID, container: ModelElement) extends ModelFlowValue(id, container) {
  /**
   * The `= _` initializer makes this null, so getOutcome returns null until a value is assigned.
   */
  @ModelProperty(name = "Outcome")
  protected var outcome: String = _

  def getOutcome: String = {
    outcome
  }
}
