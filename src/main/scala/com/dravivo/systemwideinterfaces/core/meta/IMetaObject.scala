package com.dravivo.systemwideinterfaces.core.meta

import java.util
import java.util.UUID

/**
 * An entity of the domain model as the runtime holds it.
 */
trait IMetaObject {

  def getModelGUID(): UUID

  def getName(): String

  /**
   * The attribute with that name (inherited ones included), or null.
   */
  def getMetaPrimitive(name: String): IMetaPrimitive

  def getMetaPrimitives(): util.Collection[_ <: IMetaPrimitive]

  /**
   * The association with that name of which this entity is the parent, or null.
   */
  def getMetaAssociationParent(name: String): IMetaAssociation

  /**
   * The association with that name declared on this entity itself (not inherited) of which it is
   * the parent, or null.
   */
  def getDeclaredMetaAssociationParent(name: String): IMetaAssociation

  def getMetaAssociationsParent(): util.Collection[_ <: IMetaAssociation]

  def getMetaObjectAccesses(): util.List[_ <: IMetaObjectAccess]

  // Added by helper dsmodel: the data storage builds its model (datastorage.model.ModelConverter) from these.
  /** The entity this one specializes, or null. */
  def getSuperObject(): IMetaObject

  /** False for entities whose objects are never stored. */
  def isPersistable(): Boolean
}
