/*
 * Renders MySQL DDL for schema changes, quoting identifiers with backticks. A type change and a
 * required-flag change both go through the same MODIFY command, so either one rewrites the whole
 * column definition. A rename uses CHANGE, which needs the full column definition, including
 * nullability. Sequences are not supported, so sequence renames and dropping generated-key
 * behaviour produce no statements.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

class MySQLDdlRenderer (val dataStore: JDBCDataStore) extends DdlRenderer {

  /**
   * With this false, MySQL gets no sequence DDL; alterSequenceName below relies on that.
   */
  override val supportsSequences: Boolean = false

  // MySQL quotes identifiers with backticks
  override val idOpenChar = "`"
  override val idCloseChar = "`"

  override val inheritanceRenderer = new MySQLInheritanceRenderer(dataStore, this)

  private def getAlterColumnTypeCommand(column: Column) = sql"ALTER TABLE `${column.getTable.getTableName} MODIFY ${columnDefinition(column)}"

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] = {
    newSQLCommandList(sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName")
  }

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName
    val oldColumnName = dbColumn.getColumnName
    // CHANGE replaces the whole column definition, so nullability is appended explicitly; a
    // required column gets "... NOT NULL", and an optional one gets "... NULL".
    val columnDef = mapper.getSQLColumnDefinition(dbColumn) + (if(dbColumn.isRequired) " NOT NULL" else " NULL")
    newSQLCommandList(sql"ALTER TABLE `$tableName CHANGE `$oldColumnName `$newColumnName $columnDef")
  }

  override def alterColumnType(modelColumn: Column, dbColumn: Column) : Seq[SQLCommand] = {
    newSQLCommandList(getAlterColumnTypeCommand(modelColumn))
  }

  /**
   * The MODIFY definition is rebuilt from the column, so the new required flag is applied along
   * with the type.
   */
  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] = {
    newSQLCommandList(getAlterColumnTypeCommand(column))
  }

  override def dropIndex(index: Index): Seq[SQLCommand] = {
    newSQLCommandList(sql"DROP INDEX `${index.getName} ON `${index.getTable.getTableName}")
  }

  /**
   * Returns no statements, so nothing is emitted when generated-key behaviour is dropped.
   */
  override def dropDatabaseGeneratedKeyBehavior(column: Column): Seq[SQLCommand] = {
    Seq()
  }

  /**
   * No sequences exist on MySQL here, so there is nothing to rename.
   */
  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] = Seq()

}
