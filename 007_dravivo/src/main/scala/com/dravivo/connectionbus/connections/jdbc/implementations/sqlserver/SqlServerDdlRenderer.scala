/*
 * Renders SQL Server DDL for model synchronization, building on the shared DdlRenderer and mixing
 * in the SQL Server renderers for adding and filling columns and for changing column types. Each
 * rename is issued as an sp_rename call. Nullability changes are issued by restating the whole
 * column. Before synchronizing, it checks over a live connection whether the auto-number procedure
 * is valid and, if not, supplies the command that creates it.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.SQLException

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.{SQLServerAddAndFillColumnRenderer, SqlServerAlterColumnTypeRenderer}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Index, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

import scala.util.{Failure, Success, Using}

class SqlServerDdlRenderer(val dataStore: JdbcDataStore)
    extends DdlRenderer with SQLServerAddAndFillColumnRenderer with SqlServerAlterColumnTypeRenderer {

  /**
   * Identifiers are quoted with brackets, so a table named Order is written as [Order].
   */
  override val idOpenChar: String = "["
  override val idCloseChar: String = "]"

  override def inheritanceRenderer(identifierPool: IdentifierPool): InheritanceRenderer = {
    new SqlServerInheritanceRenderer(dataStore, this, identifierPool)
  }

  /**
   * Consistent with alterSequenceName returning Nil below.
   */
  override val supportsSequences = false

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    // sp_rename expects the column as a single 'table.column' string, for example 'Customer.Name',
    // followed by the 'COLUMN' object type.
    newSQLCommandList(sql"""EXEC sp_rename '`${
      dbColumn.getTable.getTableName
    }.`${
      dbColumn.getColumnName
    }', '$newColumnName', 'COLUMN'""")
  }

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] = {
    // SQL Server changes a column's nullability only through ALTER COLUMN with the full column
    // definition, so the whole definition from columnDefinition is restated.
    newSQLCommandList(sql"""ALTER TABLE `${
      column.getTable.getTableName
    } ALTER COLUMN ${
      columnDefinition(column)
    }""")
  }

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] = {
    newSQLCommandList(sql"""EXEC sp_rename '${dbTable.getTableName}', '$newTableName'""")
  }

  override def dropIndexCommand(index: Index): String = {
    val indexName = index.getName
    val tableName = index.getTable.getTableName
    // In SQL Server, DROP INDEX needs the owning table in its ON clause.
    sql"""DROP INDEX `$indexName ON `$tableName"""
  }

  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] = {
    // Sequences are not supported in SQLServer.
    Nil
  }

  override def customSqlCommands: Seq[SQLCommand] = {
    // Using closes the connection whether or not the check throws; a failure while closing also
    // ends up in Failure.
    Using(getConnection())(connection => AutoNumberProcedureChecker.isValid(connection)) match {
      case Success(true) =>
        Nil
      case Success(false) =>
        List(AutoNumberProcedureChecker.getAutoNumberProcedure(new MappingConstants(mapper)))
      // A SQLException is wrapped in ConnectionBusRuntimeException, and any other error is
      // rethrown unchanged.
      case Failure(e: SQLException) => throw new ConnectionBusRuntimeException(e)
      case Failure(t: Throwable) => throw t
    }
  }
}
