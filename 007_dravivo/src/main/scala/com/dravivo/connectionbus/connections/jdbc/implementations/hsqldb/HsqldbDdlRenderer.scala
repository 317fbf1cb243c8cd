/*
 * Generates HSQLDB DDL statements to rename tables, columns and sequences, change a column's type
 * or nullability, and create sequences. Each method puts names from the given Column, Table or
 * Sequence into one statement using the sql interpolator and wraps it with the inherited
 * newSQLCommandList; none of them executes anything.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

class HsqldbDdlRenderer(override val dataStore: JdbcDataStore) extends DdlRenderer {

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {

    val tableName = dbColumn.getTable.getTableName
    val oldColumnName = dbColumn.getColumnName

    // Renames the column in place, so its existing data is kept, unlike a drop and re-add.
    newSQLCommandList(sql"ALTER TABLE `$tableName ALTER COLUMN `$oldColumnName RENAME TO `$newColumnName")
  }

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val tableName = modelColumn.getTable.getTableName
    val columnName = modelColumn.getColumnName
    // The type text comes from the inherited mapper, and the table and column names also come from
    // the model column.
    val columnDef = mapper.getSqlColumnDefinition(modelColumn)

    newSQLCommandList(sql"ALTER TABLE `$tableName ALTER COLUMN `$columnName SET DATA TYPE $columnDef")
  }

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] = {

    // A required column produces SET NOT NULL and any other produces SET NULL, so the statement
    // always states the target nullability.
    def isRequiredText(column: Column): String = if (column.isRequired) "NOT NULL" else "NULL"

    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} ALTER COLUMN `${column.getColumnName} SET ${isRequiredText(column)}")
  }

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] = {
    newSQLCommandList(sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName")
  }

  override def createSequence(sequence: Sequence): Seq[SQLCommand] = {

    // A start value of 5 appends " START WITH 5"; zero or a negative value appends nothing and
    // leaves HSQLDB's default start.
    def startWithText(sequence: Sequence): String = if (sequence.getStartValue > 0) s" START WITH ${sequence.getStartValue}" else ""

    newSQLCommandList(sql"CREATE SEQUENCE `${sequence.getName} AS BIGINT${startWithText(sequence)}")
  }

  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER SEQUENCE `${dbSequence.getName} RENAME TO `$modelSequenceName")
}
