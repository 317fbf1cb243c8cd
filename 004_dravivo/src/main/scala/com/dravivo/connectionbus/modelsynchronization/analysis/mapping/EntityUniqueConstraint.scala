/*
 * Describes a unique constraint over a list of entity-table columns, checking its name with
 * SqlWriter when built.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

import com.dravivo.connectionbus.util.SqlWriter

import scala.jdk.CollectionConverters._

object EntityUniqueConstraint {
  /**
   * Wraps the single column id in a one-element list.
   */
  def apply(name: String, tableId: UUID, columnId: UUID): EntityUniqueConstraint =
    EntityUniqueConstraint(name, tableId, List(columnId))
}
case class EntityUniqueConstraint(name: String, tableId: UUID, columnIds: List[UUID]) extends UniqueConstraint {
  SqlWriter.validateName(name)

  def javaColumnIds: java.util.List[UUID] = columnIds.asJava
}
