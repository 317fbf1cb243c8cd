package com.dravivo.connectionbus.mapping

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association

/**
 * Names the foreign key constraints of association tables and keeps track of the association
 * columns whose rows the database deletes by itself (ON DELETE CASCADE). For all other columns the
 * connection bus deletes association rows explicitly.
 */
trait ForeignKeyConstraintMapper extends MappedNameGenerator {
  self: Mapper =>

  private val foreignKeyConstraintKeyToNames = new HashBiMap[ForeignKeyConstraintKey, String]
  private val cascadingDeleteKeys = ConcurrentHashMap.newKeySet[ForeignKeyConstraintKey]()

  def getForeignKeyConstraintPrefix: String = "fk_"

  def getOrCreateForeignKeyConstraintName(tableName: String, columnName: String): String = {
    val key = ForeignKeyConstraintKey(tableName, columnName)
    getOrCreateMappedElementName(key, key.keyName, getForeignKeyConstraintPrefix, foreignKeyConstraintKeyToNames, isPrefix = true)
  }

  /**
   * Records the foreign key constraints of the association's two columns (the names the database
   * has, when called with an association read from the database). A column whose constraint exists
   * and cascades deletes (see useCascadingDeletes) needs no explicit deletes.
   */
  def updateCascadingDeletes(association: Association): Unit = {
    val cascading = useCascadingDeletes(association)
    List(association.parentFkcName -> association.parentColumnName, association.childFkcName -> association.childColumnName)
      .foreach { case (fkcName, columnName) =>
        val key = ForeignKeyConstraintKey(association.tableName, columnName)
        // A name known for the column is kept; HashBiMap refuses a second name for one key.
        fkcName
          .filter(name => foreignKeyConstraintKeyToNames.get(key) == null && !foreignKeyConstraintKeyToNames.containsValue(name))
          .foreach(name => foreignKeyConstraintKeyToNames.put(key, name))
        if (fkcName.isDefined && cascading) cascadingDeleteKeys.add(key) else cascadingDeleteKeys.remove(key)
      }
  }

  /**
   * Whether rows of the association table that refer to a deleted object must be deleted by the
   * connection bus, because no cascading foreign key constraint does it.
   */
  def useExplicitDeletes(tableName: String, columnName: String): Boolean =
    !cascadingDeleteKeys.contains(ForeignKeyConstraintKey(tableName, columnName))
}
