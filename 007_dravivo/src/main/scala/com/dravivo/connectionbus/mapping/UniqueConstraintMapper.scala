package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{
  Association,
  AssociationUniqueConstraint,
  Entity
}

import java.util.UUID

object UniqueConstraintMapper {
  /**
   * Association constraints always yield single-column keys that are never marked as remote
   * primary keys.
   */
  def toUniqueConstraintsCache(association: Association): List[(UniqueConstraintKey, String)] = {
    val leftColumnId = AssociationUniqueConstraint.leftColumnId(association.guid)
    association.uniqueConstraintsList.map(c => (toAssociationKey(c.columnId, leftColumnId, association), c.name))
  }

  def toUniqueConstraintsCache(entity: Entity): List[(UniqueConstraintKey, String)] =
    entity.uniqueConstraintsList.map(c => (toEntityKey(c.columnIds, entity), c.name))

  def getUniqueConstraintKey(
      tableName: String,
      columnNames: List[String],
      isRemotePrimaryKey: Boolean
  ): UniqueConstraintKey =
    new UniqueConstraintKey(tableName, columnNames, isRemotePrimaryKey)

  private def toAssociationKey(
      columnId: UUID,
      leftColumnId: UUID,
      association: Association
  ): UniqueConstraintKey = {
    val columnName =
      // The left column maps to the child column name, and any other column to the parent column
      // name.
      if (leftColumnId == columnId) association.childColumnName
      else association.parentColumnName
    getUniqueConstraintKey(association.tableName, List(columnName), false)
  }

  private def toEntityKey(columnIds: List[UUID], entity: Entity): UniqueConstraintKey = {
    val columnIdToAttribute = (columnId: UUID) =>
      if (entity.hasRemotePrimaryKey) {
        entity.getRemotePrimaryKeyAttribute(columnId)
      } else {
        // A null attribute becomes None, so flatMap below skips it.
        Option(entity.getAttribute(columnId))
      }

    // Unresolved column ids are dropped, so the key can have fewer columns than the constraint.
    val columnNames = columnIds.flatMap(columnIdToAttribute).map(_.getColumnName())

    getUniqueConstraintKey(entity.tableName, columnNames, entity.hasRemotePrimaryKey)
  }

}
