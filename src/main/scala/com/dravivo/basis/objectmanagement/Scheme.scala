package com.dravivo.basis.objectmanagement

import java.util
import java.util.UUID

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.CoreRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * The entities of the loaded domain model as the runtime makes objects of them: their meta objects and the entity
 * ids the database gave them (registered once the connection bus is initialized).
 */
class Scheme(component: LocalComponent) {

  /** Takes the database's entity ids by model GUID (the connection bus's getEntityIdsByUUID) into the meta model. */
  def registerEntityIdentifiers(ids: util.Map[UUID, java.lang.Short]): Unit =
    component.projectStore.getMetaModel.registerEntityIds(ids)

  /** The entity id of the meta object, if the database gave it one. */
  def getEntityId(metaObject: MetaObject): Option[Short] = metaObject.entityId

  /**
   * The meta object of the object with the given id: the upper 16 bits of an object id are its entity's id (the
   * most specific entity, also when the object was retrieved as one of its generalization's).
   */
  def getMetaObjectOf(id: IDravivoIdentifier): Option[MetaObject] = {
    val entityId = (id.toLong() >> 48).toShort
    component.projectStore.getMetaModel.metaObjects.find(getEntityId(_).contains(entityId))
  }

  /** The meta object of the entity with the given qualified name. */
  def getMetaObject(name: String): MetaObject = component.projectStore.getMetaModel.findMetaObject(name)
    .getOrElse(throw new CoreRuntimeException(s"There is no entity named '$name' in the domain model."))
}

/** Creates the scheme of a runtime component. */
class SchemeFactory {
  def create(component: LocalComponent): Scheme = new Scheme(component)
}
