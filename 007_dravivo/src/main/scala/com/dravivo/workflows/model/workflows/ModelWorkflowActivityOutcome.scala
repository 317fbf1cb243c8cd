/*
 * Models a workflow activity outcome as a model element carrying a read-only name.
 */
package com.dravivo.workflows.model.workflows

import java.{util => ju}

import com.dravivo.modelstorage._

class ModelWorkflowActivityOutcome(id: ju.UUID, container: ModelElement) extends ModelElementImpl(id, container) {

  /**
   * Starts as null from the underscore initializer until something assigns it.
   */
  @ModelProperty(name = "Name") protected var name: String = _

  def getName: String = name
}
