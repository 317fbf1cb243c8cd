/*
 * Builds the SQL Server commands that change a column's type, using helpers from the DdlRenderer
 * it is mixed into. Indices on the database-side column are dropped first, and so is the primary
 * key constraint if the column belongs to it. The column is then altered, and the key and the
 * indices are recreated in reverse order.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

import scala.collection.JavaConverters._

trait SQLServerAlterColumnTypeRenderer {
  this: DdlRenderer =>

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val modelTable: Table = modelColumn.getTable

    // Dropping and re-adding the constraint happens only for primary key columns; otherwise both
    // sequences are empty and add nothing to the result.
    val (dropPkCommands, addPkCommands) = if (isInPrimaryKey(modelColumn)) {
      // The key name is assigned before the drop and add commands are rendered from this table.
      setPrimaryKeyName(modelTable)
      (dropPrimaryKeyConstraint(modelTable), addPrimaryKeyConstraint(modelTable))
    } else {
      (Seq.empty[SQLCommand], Seq.empty[SQLCommand])
    }

    // The indices come from dbColumn, the existing database state, so the same definitions are
    // recreated at the end.
    dropIndexCommands(dbColumn).toSeq ++
      dropPkCommands ++
      concreteAlterColumnTypeCommands(modelTable, modelColumn) ++
      addPkCommands ++
      createIndexCommands(dbColumn).toSeq
  }

  private def isInPrimaryKey(column: Column): Boolean = {
    // A null primary key becomes None, so a table without one yields false.
    val maybePrimaryKey = Option(column.getTable.getPrimaryKey)
    maybePrimaryKey match {
      // Membership is decided by matching the column name.
      case Some(pk) => pk.getColumns.asScala.exists(_.getColumnName == column.getColumnName)
      case None => false
    }
  }

  private def setPrimaryKeyName(table: Table): Unit = {
    val primaryKeyName = getPrimaryKey(table)
    table.getPrimaryKey.setName(primaryKeyName)
  }

  private def dropIndexCommands(dbColumn: Column) = {
    dbColumn.getIndices.asScala flatMap dropIndex
  }

  private def concreteAlterColumnTypeCommands(modelTable: Table, modelColumn: Column) = {
    newSQLCommandList(
      sql"ALTER TABLE `${modelTable.getTableName} ALTER COLUMN ${columnDefinition(modelColumn)}"
    )
  }

  private def createIndexCommands(dbColumn: Column) = {
    dbColumn.getIndices.asScala flatMap createIndex
  }

}
