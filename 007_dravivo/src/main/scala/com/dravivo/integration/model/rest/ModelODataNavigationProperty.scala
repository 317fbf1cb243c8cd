/*
 * Describes one navigation property of an OData entity as a model element, read back through plain
 * getters.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.UUID

class ModelODataNavigationProperty(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name:    String = _
  @ModelProperty(name = "Association") protected var association: String = _
  /**
   * The `_` initializer makes this false until a value is set, never null.
   */
  @ModelProperty(name = "ThisSideIsParent") protected var thisSideIsParent: Boolean = _

  def getName: String = name
  def getAssociation: String = association
  def getThisSideIsParent: Boolean = thisSideIsParent
}
