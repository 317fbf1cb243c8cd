package com.dravivo.connectionbus.interfaces.core.meta

import java.util
import java.util.UUID

/**
 * An access rule of an entity: the user roles it is for, what it allows, and its XPath
 * constraint.
 */
trait IMetaObjectAccess {

  def getId(): UUID

  def getAllowedUserRoles(): util.List[String]

  def isAllowCreate(): Boolean

  def isAllowDelete(): Boolean

  def getReadAccessMembers(): util.Set[String]

  def getWriteAccessMembers(): util.Set[String]

  /**
   * The XPath constraint, or null when the rule has none.
   */
  def getXpathConstraint(): String

  /**
   * The ids of the other rules of the entity with the same XPath constraint.
   */
  def getIdsOfSameXPathConstraints(): util.Set[UUID]

  def providesReadAccess(memberName: String): Boolean = getReadAccessMembers().contains(memberName)

  def providesWriteAccess(memberName: String): Boolean = getWriteAccessMembers().contains(memberName)
}
