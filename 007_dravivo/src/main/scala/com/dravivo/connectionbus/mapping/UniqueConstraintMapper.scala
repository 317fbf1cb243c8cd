package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{
  Association,
  AssociationUniqueConstraint,
  Entity
}

import java.util.{Locale, UUID}

import com.dravivo.datastorage.exception.UniqueConstraintViolationDetails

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
    val columnNames = columnIds.flatMap(columnIdToAttribute).map(_.getColumnName)

    getUniqueConstraintKey(entity.tableName, columnNames, entity.hasRemotePrimaryKey)
  }

}

/**
 * Names the unique constraints of tables and finds the model members behind a constraint that a
 * database reports as violated.
 */
trait UniqueConstraintMapper extends MappedNameGenerator {
  self: Mapper =>

  private val uniqueConstraintKeyToNames = new HashBiMap[UniqueConstraintKey, String]

  def getUniqueConstraintMappings: HashBiMap[UniqueConstraintKey, String] = uniqueConstraintKeyToNames

  def getUniqueConstraintPrefix: String = "uniq_"

  /**
   * The name already known for these columns of the table, or a new prefixed name that no other
   * unique constraint has.
   */
  def getOrCreateUniqueConstraintName(tableName: String, columnNames: List[String], isRemotePrimaryKey: Boolean = false): String = {
    val key = UniqueConstraintMapper.getUniqueConstraintKey(tableName, columnNames, isRemotePrimaryKey)
    getOrCreateMappedElementName(key, key.keyName, getUniqueConstraintPrefix, uniqueConstraintKeyToNames, isPrefix = true)
  }

  /**
   * Databases may report the name in another case than it was created in, so a name that is not
   * found as it is, is looked up ignoring case. Null when no constraint has this name.
   */
  def getUniqueConstraintKeyByName(uniqueConstraintName: String): UniqueConstraintKey =
    Option(uniqueConstraintKeyToNames.getKeyByValue(uniqueConstraintName)).getOrElse {
      val lowerName = uniqueConstraintName.toLowerCase(Locale.ROOT)
      uniqueConstraintKeyToNames.valueSet.stream
        .filter(_.toLowerCase(Locale.ROOT) == lowerName)
        .findFirst
        .map[UniqueConstraintKey](uniqueConstraintKeyToNames.getKeyByValue(_))
        .orElse(null)
    }

  /**
   * The entity and members whose unique constraint the database message names, for the object
   * with the given id. None when the message names no known constraint.
   */
  def toUniqueConstraintViolationDetails(message: String, objectId: Long): Option[UniqueConstraintViolationDetails] =
    for {
      ucName <- parseUniqueConstraintNameFromError(message)
      ucKey <- Option(getUniqueConstraintKeyByName(ucName))
    } yield {
      val objectName = getModelObjectName(ucKey.tableName)
      val memberNames = ucKey.columnNames.map(getModelColumnName(ucKey.tableName, _))
      UniqueConstraintViolationDetails(objectId, objectName, memberNames)
    }
}
