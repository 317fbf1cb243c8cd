/*
 * Task outcome that carries a name and a caption, stored as model properties and read through
 * getters.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelWorkflowTaskOutcome(id: UUID, container: ModelElement) extends ModelOutcome(id, container) {
  /**
   * Both strings start as null through the underscore default.
   */
  @ModelProperty(name = "Name")
  protected var name: String = _

  @ModelProperty(name = "Caption")
  protected var caption: String = _

  def getName: String = this.name
  def getCaption: String = this.caption
}
