/*
 * Renders SQL Server DDL for model synchronization, with square brackets as identifier delimiters
 * and sequence support turned off. Renames use the sp_rename system procedure; index drops and
 * column changes use plain DDL. Inheritance DDL is delegated to a separate renderer. Custom
 * commands add the auto-number procedure when a check over a database connection finds no valid
 * one.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.{
  SQLServerAlterColumnTypeRenderer,
  SQLServerDropDatabaseGeneratedKeyBehaviorRenderer
}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Index, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.util.Using
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

import java.sql.SQLException

class SQLServerDdlRenderer(val dataStore: JDBCDataStore)
    extends DdlRenderer
    with SQLServerAlterColumnTypeRenderer
    with SQLServerDropDatabaseGeneratedKeyBehaviorRenderer {

  override val idOpenChar: String = "["

  override val idCloseChar: String = "]"

  override val supportsSequences: Boolean = false

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val tableName     = dbColumn.getTable.getTableName
    val oldColumnName = dbColumn.getColumnName
    // sp_rename expects the old name qualified as table.column and the new name bare; 'COLUMN'
    // tells it to rename a column rather than a table.
    newSQLCommandList(sql"EXEC sp_rename '`$tableName.`$oldColumnName', '$newColumnName', 'COLUMN'")
  }

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] =
    // SQL Server changes nullability only by restating the whole column, so columnDefinition
    // supplies the type together with the required flag.
    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} ALTER COLUMN ${columnDefinition(column)}")

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] = {
    val oldTableName = dbTable.getTableName
    newSQLCommandList(sql"EXEC sp_rename '$oldTableName', '$newTableName'")
  }

  override def dropIndex(index: Index): Seq[SQLCommand] = {
    val indexName = index.getName
    val tableName = index.getTable.getTableName
    // SQL Server's DROP INDEX must name the owning table with ON.
    newSQLCommandList(sql"DROP INDEX `$indexName ON `$tableName")
  }

  // Sequences are not supported, so there is nothing to rename
  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] = Seq()

  /**
   * The inheritance renderer receives this renderer along with the data store.
   */
  override val inheritanceRenderer = new SQLServerInheritanceRenderer(dataStore, this)

  // Installs the auto-number procedure when the database lacks a valid one
  override def customSQLCommands: Seq[SQLCommand] =
    if (!this.hasAutonumberProcedure) {
      // The procedure text is built from MappingConstants over this renderer's mapper.
      Seq(AutoNumberProcedureChecker.getAutoNumberProcedure(new MappingConstants(this.mapper)))
    } else {
      Nil
    }

  private def hasAutonumberProcedure: Boolean =
    Using.using(this.getConnection) { connection =>
      try {
        AutoNumberProcedureChecker.isValid(connection)
      } catch {
        // A failed check is rethrown unchecked, so it stops rendering instead of counting as a
        // missing procedure.
        case e: SQLException =>
          throw new ConnectionBusRuntimeException(e)
      }
    }
}
