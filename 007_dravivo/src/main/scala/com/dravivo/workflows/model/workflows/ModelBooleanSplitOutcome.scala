/*
 * Exclusive split outcome that holds one boolean and exposes it read-only through getValue.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelBooleanSplitOutcome(id: UUID, container: ModelElement) extends ModelExclusiveSplitOutcome(id, container) {
  /**
   * The underscore default leaves this false until it is set.
   */
  @ModelProperty(name = "Value")
  protected var value: Boolean = _

  def getValue: Boolean = this.value
}
