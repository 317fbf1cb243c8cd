/*
 * Renders PostgreSQL DDL statements for model synchronization. It covers renaming tables, columns
 * and sequences, changing column types and NOT NULL constraints, creating sequences, and dropping
 * the sequence behind a generated key. Each method builds its statement with the sql interpolator
 * and returns it as a sequence of commands. Only dropDatabaseGeneratedKeyBehavior queries
 * dataStore before rendering, so it needs a working connection. Adding and filling columns, and
 * column type changes, come from the mixed-in traits.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.{PostgreSQLAddAndFillColumnRenderer, PostgreSQLColumnTypeChangeRenderer}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

class PostgreSQLDdlRenderer(override val dataStore: JDBCDataStore)
  extends DdlRenderer with PostgreSQLAddAndFillColumnRenderer with PostgreSQLColumnTypeChangeRenderer {

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val (tableName, oldColumnName) = (dbColumn.getTable.getTableName, dbColumn.getColumnName)

    sql"ALTER TABLE `$tableName RENAME COLUMN `$oldColumnName TO `$newColumnName"
  }

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val (tableName, columnName) = (modelColumn.getTable.getTableName, modelColumn.getColumnName)
    // The type definition comes from the model column, so the database column is converted to what
    // the model declares.
    val columnDef = mapper.getSQLColumnDefinition(modelColumn)

    sql"ALTER TABLE `$tableName ALTER COLUMN `$columnName TYPE $columnDef"
  }

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] =
    // A required column yields SET NOT NULL, and an optional one yields DROP NOT NULL.
    sql"ALTER TABLE `${column.getTable.getTableName} ALTER COLUMN `${column.getColumnName} ${instruction(column)} NOT NULL"

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] =
    sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName"

  override def createSequence(sequence: Sequence): Seq[SQLCommand] =
    sql"CREATE SEQUENCE `${sequence.getName}${startWithText(sequence)}"

  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] =
    sql"ALTER TABLE `${dbSequence.getName} RENAME TO `$modelSequenceName"

  // Looks up the sequence backing the serial column and drops it
  override def dropDatabaseGeneratedKeyBehavior(column: Column): Seq[SQLCommand] = {
    val (tableName, columnName) = (column.getTable.getOriginalTableName, column.getColumnName)

    // pg_get_serial_sequence returns the sequence name already qualified and quoted as needed, so
    // the drop statement inserts it without a backtick.
    val sequenceName = executeQuery[String](sql"SELECT pg_get_serial_sequence('`$tableName','$columnName')")
    sql"DROP SEQUENCE $sequenceName CASCADE"
  }

  private def instruction(column: Column): String =
    if (column.isRequired) "SET" else "DROP"

  private def startWithText(sequence: Sequence): String =
    // A start value of 5 gives " START WITH 5". A value of 1 or lower adds nothing, so
    // PostgreSQL's default start applies.
    if (sequence.getStartValue > 1) s" START WITH ${sequence.getStartValue}" else ""
}
