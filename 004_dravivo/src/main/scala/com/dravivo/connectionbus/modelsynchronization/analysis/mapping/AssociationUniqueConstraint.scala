/*
 * Describes a unique constraint on a single column of an association table, plus helpers that
 * derive that table's left and right column ids from an association id.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.shared.util.uuid.NameSpaceUuid

object AssociationUniqueConstraint {
  def leftColumnId(associationId: UUID): UUID = {
    NameSpaceUuid.nameUuidFromString("Child", associationId)
  }
  def rightColumnId(associationId: UUID): UUID = {
    NameSpaceUuid.nameUuidFromString("Parent", associationId)
  }
}
case class AssociationUniqueConstraint(name: String, tableId: UUID, columnId: UUID) extends UniqueConstraint {

  // The name is checked by SqlWriter whenever an instance is built.
  SqlWriter.validateName(name)
}
