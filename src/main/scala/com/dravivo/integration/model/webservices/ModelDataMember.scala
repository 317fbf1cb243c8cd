package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/** An attribute or association of an exposed entity, under its exposed name. */
abstract class ModelDataMember(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "ExposedName") protected var exposedName: String = _

  def getExposedName: String = exposedName
}

/** An exposed attribute: Attribute is its qualified name (Module.Entity.Attribute). */
class ModelDataAttribute(id: UUID, container: ModelElement) extends ModelDataMember(id, container) {
  @ModelProperty(name = "Attribute") protected var attribute: String = _

  def getAttribute: String = attribute
}

/** The object's id, exposed as an attribute. */
class ModelSystemIdDataAttribute(id: UUID, container: ModelElement) extends ModelDataAttribute(id, container)

/**
 * An exposed association (qualified name) from the entity holding it to Entity, the entity on the
 * other side.
 */
class ModelDataAssociation(id: UUID, container: ModelElement) extends ModelDataMember(id, container) {
  @ModelProperty(name = "Association") protected var association: String = _
  @ModelProperty(name = "Entity") protected var entity: String = _

  def getAssociation: String = association

  def getEntity: String = entity
}
