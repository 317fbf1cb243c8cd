package com.dravivo.connectionbus.interfaces.core.meta

import java.util
import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * An entity of the domain model as the connection bus sees it: its attributes, its
 * associations, its place in the inheritance tree and its access rules.
 */
trait IMetaObject {

  def getModelGUID(): UUID

  def getName(): String

  def isPersistable(): Boolean

  def isFileDocument(): Boolean

  def hasOwnerAttr(): Boolean

  def hasChangedByAttr(): Boolean

  /**
   * All attributes, inherited ones included.
   */
  def getMetaPrimitives(): util.Collection[_ <: IMetaPrimitive]

  /**
   * The attributes declared on this entity itself that are stored in its table.
   */
  def getNonVirtualDeclaredMetaPrimitives(): util.Collection[_ <: IMetaPrimitive]

  /**
   * The attribute with that name, or null.
   */
  def getMetaPrimitive(name: String): IMetaPrimitive

  /**
   * The direct generalization, or null.
   */
  def getSuperObject(): IMetaObject

  /**
   * All generalizations, nearest first.
   */
  def getSuperObjects(): util.List[_ <: IMetaObject]

  def getSubObjects(): util.List[_ <: IMetaObject]

  /**
   * True when this entity is the given one or inherits from it.
   */
  def isSubClassOf(other: IMetaObject): Boolean

  /**
   * The association with that name of which this entity is the parent (owner side), or null.
   */
  def getMetaAssociationParent(name: String): IMetaAssociation

  /**
   * The association with that name of which this entity is the child, or null.
   */
  def getMetaAssociationChild(name: String): IMetaAssociation

  def getDeclaredMetaAssociationsParent(): util.Collection[_ <: IMetaAssociation]

  def getMetaAssociationsParent(): util.Collection[_ <: IMetaAssociation]

  def getMetaAssociationsChild(): util.Collection[_ <: IMetaAssociation]

  def getMetaObjectAccesses(): util.List[_ <: IMetaObjectAccess]

  /**
   * The access rules without an XPath constraint that apply to the user of the context.
   */
  def getMetaObjectAccessesWithoutXPath(context: IContext): util.List[_ <: IMetaObjectAccess]

  /**
   * The access rules with an XPath constraint that apply to the user of the context.
   */
  def getMetaObjectAccessesWithXPath(context: IContext): util.List[_ <: IMetaObjectAccess]

  /**
   * The same entity as the runtime sees it.
   */
  def runtimeMetaObject: com.dravivo.systemwideinterfaces.core.meta.IMetaObject
}
