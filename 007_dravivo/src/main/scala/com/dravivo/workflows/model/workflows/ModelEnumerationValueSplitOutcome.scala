/*
 * Exclusive split outcome that holds one string value and exposes it read-only through getValue.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelEnumerationValueSplitOutcome(id: UUID, container: ModelElement) extends ModelExclusiveSplitOutcome(id, container) {
  /**
   * The underscore default leaves this null until it is set.
   */
  @ModelProperty(name = "Value")
  protected var value: String = _

  def getValue: String = this.value
}
