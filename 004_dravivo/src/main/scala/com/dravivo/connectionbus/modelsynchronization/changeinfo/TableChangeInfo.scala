/*
 * Collects every pending change for one table between the database and the model. It holds
 * per-column change records, indices, unique constraints and foreign keys to drop or create, each
 * keyed by name, plus extra SQL commands for system tables and flags for create, drop, rename and
 * inheritance handling. Callers fill it through the add methods and setters, then read the results
 * back as Java collections.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo

import java.util

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, ForeignKeyConstraint, Index, Table, TableUniqueConstraint}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * dbTable may be null when the table exists only in the model; toString then falls back to
 * modelTable's name.
 */
class TableChangeInfo(dbTable: Table, modelTable: Table) {
  /**
   * Keyed by the pair (database column name, model column name), where an absent side contributes
   * an empty string.
   */
  private val columnChangeInfoMap = mutable.Map[(String, String), ColumnChangeInfo]()
  /**
   * LinkedHashMap keeps insertion order, so the returned index collections list indices in the
   * order they were added.
   */
  private val indicesToRemove = mutable.LinkedHashMap[String, Index]()
  private val indicesToCreate = mutable.LinkedHashMap[String, Index]()
  /**
   * Unlike the index and foreign-key maps, this is a plain Map, so unique constraints come back in
   * no defined order.
   */
  private val uniqueConstraintsToRemove = collection.mutable.Map[String, TableUniqueConstraint]()
  private val uniqueConstraintsToCreate = collection.mutable.Map[String, TableUniqueConstraint]()
  private val foreignKeyConstraintsToRemove = mutable.LinkedHashMap[String, ForeignKeyConstraint]()
  private val foreignKeyConstraintsToCreate = mutable.LinkedHashMap[String, ForeignKeyConstraint]()
  /**
   * getSystemTableUpdates returns this same list rather than a copy, so commands are added by
   * appending to the returned list.
   */
  private val systemTableUpdates = new util.ArrayList[SQLCommand]()
  private var removeSuperRowsVar = false
  private var moveInheritanceVar = false
  private var addInheritanceVar = false
  private var deleteInheritanceVar = false
  private var alterTableNameVar = false
  private var createTableVar = false
  private var dropTableVar = false
  /**
   * Stays null until the setter is called.
   */
  private var tempNameVar: String = _

  /**
   * Both inheritance infos start as null; isFileDocumentTypeAfterMove treats null as "not a file
   * document".
   */
  private var modelInheritanceInfoVar: InheritanceInfo = _
  private var dbInheritanceInfoVar: InheritanceInfo = _

  def deleteInheritance: Boolean = deleteInheritanceVar

  def deleteInheritance_=(deleteInheritance: Boolean): Unit = deleteInheritanceVar = deleteInheritance

  def addInheritance: Boolean = addInheritanceVar

  def addInheritance_=(addInheritance: Boolean): Unit = addInheritanceVar = addInheritance

  def moveInheritance: Boolean = moveInheritanceVar

  def moveInheritance_=(moveInheritance: Boolean): Unit = moveInheritanceVar = moveInheritance

  def dbInheritanceInfo: InheritanceInfo = dbInheritanceInfoVar

  def dbInheritanceInfo_=(inheritanceInfo: InheritanceInfo): Unit = dbInheritanceInfoVar = inheritanceInfo

  def modelInheritanceInfo: InheritanceInfo = modelInheritanceInfoVar

  def modelInheritanceInfo_=(inheritanceInfo: InheritanceInfo): Unit = modelInheritanceInfoVar = inheritanceInfo

  def tempName: String = tempNameVar

  def tempName_=(tempName: String): Unit = tempNameVar = tempName

  def removeSuperRows: Boolean = removeSuperRowsVar

  def removeSuperRows_=(removeSuperRows: Boolean): Unit = removeSuperRowsVar = removeSuperRows

  def createTable: Boolean = createTableVar

  def createTable_=(createTable: Boolean): Unit = createTableVar = createTable

  def dropTable: Boolean = dropTableVar

  def dropTable_=(dropTable: Boolean): Unit = dropTableVar = dropTable

  def alterTableName: Boolean = alterTableNameVar

  def alterTableName_=(alterTableName: Boolean): Unit = alterTableNameVar = alterTableName

  /**
   * True exactly when a database table was passed in, i.e. dbTable is non-null.
   */
  def dbTableExists: Boolean = Option(dbTable).isDefined

  def getDbTable: Table = dbTable

  def getModelTable: Table = modelTable

  /**
   * asJavaCollection wraps the map's values for Java callers instead of building a separate
   * collection.
   */
  def getIndicesToCreate: util.Collection[Index] = indicesToCreate.values.asJavaCollection

  def getIndicesToRemove: util.Collection[Index] = indicesToRemove.values.asJavaCollection

  def getIndexToRemove(indexName: String): Option[Index] = indicesToRemove.get(indexName)
  def getUniqueConstraintsToRemove: util.Collection[TableUniqueConstraint] = uniqueConstraintsToRemove.values.asJavaCollection

  def getUniqueConstraintToRemove(uniqueConstraintName: String): Option[TableUniqueConstraint] = uniqueConstraintsToRemove.get(uniqueConstraintName)

  def getUniqueConstraintsToCreate: util.Collection[TableUniqueConstraint] = uniqueConstraintsToCreate.values.asJavaCollection

  def getForeignKeyConstraintsToRemove: util.Collection[ForeignKeyConstraint] = foreignKeyConstraintsToRemove.values.asJavaCollection

  def getForeignKeyConstraintsToCreate: util.Collection[ForeignKeyConstraint] = foreignKeyConstraintsToCreate.values.asJavaCollection

  def getColumnChangeInfoCollection: util.Collection[ColumnChangeInfo] = columnChangeInfoMap.values.asJavaCollection

  def getSystemTableUpdates: util.List[SQLCommand] = systemTableUpdates

  /**
   * Keyed by index name, so adding a second index with the same name replaces the first, which
   * keeps its original position in the order.
   */
  def addIndexToRemove(indexToRemove: Index): Unit = indicesToRemove.put(indexToRemove.getName, indexToRemove)

  def addIndexToCreate(indexToCreate: Index): Unit = indicesToCreate.put(indexToCreate.getName, indexToCreate)

  def addUniqueConstraintToRemove(uniqueConstraint: TableUniqueConstraint): Unit = uniqueConstraintsToRemove.put(uniqueConstraint.name, uniqueConstraint)

  def addUniqueConstraintToCreate(uniqueConstraint: TableUniqueConstraint): Unit = uniqueConstraintsToCreate.put(uniqueConstraint.name, uniqueConstraint)

  def addForeignKeyConstraintToRemove(constraint: ForeignKeyConstraint): Unit = foreignKeyConstraintsToRemove.put(constraint.name, constraint)

  def addForeignKeyConstraintToCreate(constraint: ForeignKeyConstraint): Unit = foreignKeyConstraintsToCreate.put(constraint.name, constraint)

  /**
   * Returns the existing record for this column pair or creates and stores one. The constructor
   * runs only when the key is absent. For example, a null dbColumn with model column "age" gives
   * key ("", "age"), and a later call with the same pair returns the same instance.
   */
  def getOrCreateColumnChangeInfo(dbColumn: Column, modelColumn: Column): ColumnChangeInfo = {
    val dbColumnName: String = Option(dbColumn).fold("")(_.getColumnName)
    val modelColumnName: String = Option(modelColumn).fold("")(_.getColumnName)
    val key = (dbColumnName, modelColumnName)

    columnChangeInfoMap.getOrElseUpdate(key, new ColumnChangeInfo(this, dbColumn, modelColumn))
  }

  /**
   * True only when both the database and the model inheritance infos are present and both report a
   * file document type.
   */
  def isFileDocumentTypeAfterMove: Boolean = {
    // a missing inheritance info counts as not being a file document
    def isFileDocumentType(info: InheritanceInfo): Boolean = Option(info).exists(_.isFileDocumentType)

    isFileDocumentType(dbInheritanceInfo) && isFileDocumentType(modelInheritanceInfo)
  }

  /**
   * Prefers the database table's name and uses the model table's name when no database table
   * exists.
   */
  override def toString(): String =
    Option(dbTable).fold(modelTable.getTableName)(_.getTableName)

}
