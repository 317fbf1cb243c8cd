package com.dravivo.integration.model.webservices

import java.util
import java.util.{Collections, UUID}

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * An entity as a published service exposes it: the entity (qualified name) and the attributes and
 * associations it shows, each under its exposed name.
 */
abstract class ModelDataEntityBase(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Entity") protected var entity: String = _
  @ModelProperty(name = "ExposedName") protected var exposedName: String = _
  @ModelProperty(name = "ChildMembers", elementType = classOf[ModelDataMember]) protected var childMembers: util.List[ModelDataMember] = new util.ArrayList[ModelDataMember]

  def getEntity: String = entity

  def getExposedName: String = exposedName

  def getChildMembers: util.List[ModelDataMember] = Collections.unmodifiableList(childMembers)
}

/** The entity of a published resource. */
class ModelDataEntity(id: UUID, container: ModelElement) extends ModelDataEntityBase(id, container)
