/*
 * Declares two-way translation, per entity UUID, between remote primary keys, each a sequence of
 * KeyPart values, and IDravivoIdentifier values.
 */
package com.dravivo.basis.connectionbus.handler

import java.util.UUID

import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping.RemoteKey
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

object RemoteKeyMapping {
  type RemoteKey = Seq[KeyPart]
}

trait RemoteKeyMapping {
  def getDravivoIdFromPKs(entityId: UUID, pkList: Seq[RemoteKey]): Seq[IDravivoIdentifier]
  def getPKFromDravivoIds(entityId: UUID, dravivoIds: Seq[IDravivoIdentifier]): Seq[RemoteKey]
}
