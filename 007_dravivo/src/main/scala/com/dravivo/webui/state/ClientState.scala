/*
 * Declares, without implementing, the operations on a client's object state: lookups of held
 * objects by identifier, id lists for commits, rollbacks, deletes and creates, an appendable
 * result list, and id-based retrievals that also receive an ICore and an IContext.
 */
package com.dravivo.webui.state

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

trait ClientState {

  def retrieveFromState: List[IDravivoObject]

  def getFromState( id: IDravivoIdentifier ): Option[IDravivoObject]

  def getCommittedIds: List[Long]

  def getRollbackedIds: List[Long]

  def getDeletedIds: List[Long]

  def addResultObjects(objects: Seq[IDravivoObject]): Unit

  def getResultObjects: List[IDravivoObject]

  def getCreatedStateIds: List[Long]

  def retrieveFromStateOrDatabase(core: ICore, context: IContext, ids: List[Long]): List[IDravivoObject]

  def retrieveFromStateOrDatabaseUsingXPathSchema(core: ICore, context: IContext, ids: List[Long], schema: RetrievalSchema): List[IDravivoObject]

  /**
   * Takes the objects and four id lists in one call, one list per id getter above.
   */
  def resetStateFromBackgroundJob( objects: List[IDravivoObject], commits: List[Long], rollbacks: List[Long], deletes: List[Long], creates: List[Long] ): Unit
}
