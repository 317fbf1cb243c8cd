package com.dravivo.systemwideinterfaces.core.meta

import java.util.UUID

/**
 * An association of the domain model as the runtime holds it; the parent is the owner side
 * (unless the owner is BOTH).
 */
trait IMetaAssociation {

  def getModelGUID(): UUID

  def getName(): String

  def getParent(): IMetaObject

  def getChild(): IMetaObject

  def getOwner(): IMetaAssociation.AssociationOwner

  // The data storage builds its model (datastorage.model.ModelConverter) from it.
  /** REFERENCE: a parent object refers to at most one child; REFERENCESET: to any number. */
  def getType(): IMetaAssociation.AssociationType
}

object IMetaAssociation {

  /**
   * Which side of the association owns it: DEFAULT, the parent; BOTH, either side.
   */
  sealed trait AssociationOwner

  object AssociationOwner {
    case object DEFAULT extends AssociationOwner
    case object BOTH extends AssociationOwner
  }

  sealed trait AssociationType

  object AssociationType {
    case object REFERENCE extends AssociationType
    case object REFERENCESET extends AssociationType
  }
}
