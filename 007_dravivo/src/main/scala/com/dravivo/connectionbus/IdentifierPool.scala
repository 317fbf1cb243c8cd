/*
 * Declares entity id maps and a per-entity long identifier source.
 */
package com.dravivo.connectionbus

import java.util.UUID

trait IdentifierPool {
  def entityIdsByUUID: Map[UUID, Short]

  def entityNamesById: Map[Short, String]

  def newIdentifier(entityId: Short): Long
}
