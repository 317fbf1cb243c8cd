/*
 * Renders PostgreSQL DDL for model synchronization. Each override builds one statement with the
 * sql interpolator from table, column or sequence metadata, then wraps it through
 * newSQLCommandList. Further rendering is mixed in from PostgreSqlAddAndFillColumnRenderer and
 * PostgreSqlColumnTypeChangeRenderer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.{PostgreSqlAddAndFillColumnRenderer, PostgreSqlColumnTypeChangeRenderer}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

class PostgreSqlDdlRenderer(val dataStore: JdbcDataStore) extends DdlRenderer with PostgreSqlAddAndFillColumnRenderer with PostgreSqlColumnTypeChangeRenderer {
  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName
    val oldColumnName = dbColumn.getColumnName
    newSQLCommandList(sql"ALTER TABLE `$tableName RENAME COLUMN `$oldColumnName TO `$newColumnName")
  }

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val tableName = modelColumn.getTable.getTableName
    val columnName = modelColumn.getColumnName
    // The TYPE clause is the whole definition the mapper derives from the model column, so the
    // target type follows the model.
    val columnDef = mapper().getSqlColumnDefinition(modelColumn)
    newSQLCommandList(sql"ALTER TABLE `$tableName ALTER COLUMN `$columnName TYPE $columnDef")
  }

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] = {
    // The required flag picks the clause: a required column gives SET NOT NULL, any other gives
    // DROP NOT NULL, so one method both adds and removes the constraint.
    def instruction = if (column.isRequired) "SET" else "DROP"

    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} ALTER COLUMN `${column.getColumnName} $instruction NOT NULL")
  }

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName")

  override def createSequence(sequence: Sequence): Seq[SQLCommand] = {
    // Only start values above 1 add a clause: 5 gives " START WITH 5", while 1, 0 or negatives add
    // nothing and leave PostgreSQL's default start.
    def startWithText = if (sequence.getStartValue > 1) s" START WITH ${sequence.getStartValue}" else ""
    newSQLCommandList(sql"CREATE SEQUENCE `${sequence.getName}$startWithText")
  }

  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${dbSequence.getName} RENAME TO `$modelSequenceName")
}
