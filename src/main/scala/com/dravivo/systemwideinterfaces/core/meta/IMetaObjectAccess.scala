package com.dravivo.systemwideinterfaces.core.meta

import java.util
import java.util.UUID

/**
 * An access rule of an entity as the runtime holds it.
 */
trait IMetaObjectAccess {

  def getId(): UUID

  // Datastorage.model.ModelConverter builds the storage model's access rules from these.
  def getAllowedUserRoles(): util.List[String]

  /** Names of the members the rule lets read. */
  def getReadAccessMembers(): util.Set[String]

  /** Names of the members the rule lets write. */
  def getWriteAccessMembers(): util.Set[String]

  /** The XPath constraint, or null when the rule has none. */
  def getXpathConstraint(): String

  def isAllowCreate(): Boolean

  def isAllowDelete(): Boolean
}
