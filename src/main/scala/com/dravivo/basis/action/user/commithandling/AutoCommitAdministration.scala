package com.dravivo.basis.action.user.commithandling

import com.dravivo.basis.action.Context
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * Keeps track of the objects stored by autocommit (new objects stored because an object referring
 * to them was committed): an entry per object until it is committed itself.
 */
trait AutoCommitAdministration {
  def isAutoCommitted(id: IDravivoIdentifier): Boolean

  def register(autoCommitEntry: IDravivoObject)(implicit context: Context): Unit

  private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit

  private[commithandling] def getAutoCommitEntry(autoCommittedObject: IDravivoObject): Option[IDravivoObject]

  /** Deletes (with delete) the entries of the committed objects, which are no longer autocommitted. */
  def deleteAutoCommitEntries(core: ICore, committedObjects: List[IDravivoObject], delete: List[IDravivoObject] => Unit): Unit
}
