package com.dravivo.systemwideinterfaces.core.meta

import java.util
import java.util.UUID

/**
 * An entity of the domain model as the runtime holds it.
 */
trait IMetaObject {

  def getModelGUID(): UUID

  def getName(): String

  /** The id the database gave the entity: the upper 16 bits of the ids of its objects. */
  def getId: Short

  /**
   * The attribute with that name (inherited ones included), or null.
   */
  def getMetaPrimitive(name: String): IMetaPrimitive

  def getMetaPrimitives(): util.Collection[_ <: IMetaPrimitive]

  /** The validation rules of the entity's attributes (inherited ones included) that a commit checks. */
  def getDataValidations(): util.List[_ <: IDataValidation] = util.Collections.emptyList()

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

  /**
   * The association with that name of which this entity (or a generalization of it) is the child, or null.
   */
  def getMetaAssociationChild(name: String): IMetaAssociation

  /**
   * Whether the user of the context may know of the entity: a sudo context does, a user does when an access rule of
   * the entity or of a generalization allows one of the user's roles.
   */
  def hasMetaDataAccess(context: com.dravivo.systemwideinterfaces.core.IContext): Boolean = hasAccess(context, _ => true)

  /**
   * Whether the user of the context has the access: a sudo context has, a user has when an access rule of the entity
   * or of a generalization that gives it (rule) allows one of the user's roles.
   */
  def hasAccess(context: com.dravivo.systemwideinterfaces.core.IContext, rule: IMetaObjectAccess => Boolean): Boolean =
    context.isSudo() || {
      val roles = context.getSession().getUserRolesNames()
      Iterator.iterate(this)(_.getSuperObject()).takeWhile(_ != null).exists(_.getMetaObjectAccesses().stream().anyMatch(access =>
        rule(access) && access.getAllowedUserRoles().stream().anyMatch(roles.contains(_))))
    }

  def getMetaObjectAccesses(): util.List[_ <: IMetaObjectAccess]

  // The data storage builds its model (datastorage.model.ModelConverter) from these.
  /** The entity this one specializes, or null. */
  def getSuperObject(): IMetaObject

  /** False for entities whose objects are never stored. */
  def isPersistable(): Boolean

  /** True when this entity is the named one or inherits from it. */
  def isSubClassOf(name: String): Boolean = getName() == name || getSuperObjects().stream().anyMatch(_.getName() == name)

  /** The indexes defined on this entity (the database gets one per index). */
  def getMetaObjectIndexes(): util.List[_ <: IMetaObjectIndex] = util.Collections.emptyList()

  // The generalizations of the entity, the nearest first.
  def getSuperObjects(): util.List[IMetaObject] = {
    val supers = new util.ArrayList[IMetaObject]()
    var current = getSuperObject()
    while (current != null) { supers.add(current); current = current.getSuperObject() }
    supers
  }
}
