package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Index, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import scala.collection.JavaConverters._

trait SqlServerAlterColumnTypeRenderer {
  this: DdlRenderer =>

  /**
   * Indexes and the primary key on the column are dropped before ALTER COLUMN and recreated
   * afterwards in reverse order.
   */
  override def alterColumnType(modelColumn: Column, dbColumn: Column) = {
    val modelTable = modelColumn.getTable

    // Drop the indexes involving the old column definition
    def dropIndexCommands: Iterable[SQLCommand] = for {
      oldIndex: Index <- dbColumn.getIndices.asScala
      command <- dropIndex(oldIndex)
    } yield command

    // If the column is not in the primary key, then these sequences will be empty
    val (dropPkCommands, addPkCommands) =
      if (isInPrimaryKey(modelColumn)) {
        // Runs before both constraint commands are built, so the drop and the re-add see the same
        // name.
        setPrimaryKeyName(modelTable)
        (dropPrimaryKeyConstraint(modelTable),
        addPrimaryKeyConstraint(modelTable))
      } else {
        (Seq(), Seq())
      }

    // Redefine the indexes involving the new column definition
    def createIndexCommands: Iterable[SQLCommand] = for {
      // Recreates the same indexes that were dropped, taken from the database column.
      newIndex: Index <- dbColumn.getIndices.asScala
      command <- createIndex(newIndex)
    } yield command

    def concreteAlterColumnTypeCommands = newSQLCommandList(
      sql"ALTER TABLE `${modelTable.getTableName} ALTER COLUMN ${columnDefinition(modelColumn)}"
    )

    dropIndexCommands.toSeq ++
      dropPkCommands ++
      concreteAlterColumnTypeCommands ++
      addPkCommands ++
      createIndexCommands.toSeq
  }
}
