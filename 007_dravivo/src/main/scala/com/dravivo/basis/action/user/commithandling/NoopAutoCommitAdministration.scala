/*
 * An AutoCommitAdministration that keeps no entries of its own. Register, unregister and
 * deleteAutoCommitEntries do nothing, and getAutoCommitEntry gives None. Only isAutoCommitted does
 * any work.
 */
package com.dravivo.basis.action.user.commithandling

import com.dravivo.basis.action.Context
import com.dravivo.basis.state.RuntimeState
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.annotation.unused

class NoopAutoCommitAdministration(state: RuntimeState) extends AutoCommitAdministration {

  /**
   * Reads the object from the RuntimeState. The result is true only when the id is found there and
   * its object is AUTOCOMMITTED, so an unknown id gives false.
   */
  override def isAutoCommitted(id: IDravivoIdentifier): Boolean = {
    state
      .retrieve(id)
      .exists(_.getState == IDravivoObject.ObjectState.AUTOCOMMITTED)
  }

  override def register(
      autoCommitEntry: IDravivoObject
  )(implicit @unused context: Context): Unit = {}

  override private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit = {}

  override private[commithandling] def getAutoCommitEntry(
      autoCommittedObject: IDravivoObject
  ): Option[IDravivoObject] =
    None

  override def deleteAutoCommitEntries(
      @unused core: ICore,
      @unused committedObjects: List[IDravivoObject],
      @unused delete: List[IDravivoObject] => Unit
  ): Unit = {}
}
