/*
 * Renders SAP HANA DDL statements for the schema changes that model synchronization asks for. Each
 * override returns its statements as a command list built with the sql interpolator. The column
 * add and alter methods embed the full `columnDefinition` of the column. Renaming a sequence is
 * the only step that reads from the database, and it is written as a drop followed by a create.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

class SapHanaDdlRenderer(val dataStore: JdbcDataStore) extends DdlRenderer with SapHanaColumnTypeChangeRenderer {

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"RENAME TABLE `${dbTable.getTableName} TO `$newTableName")

  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"RENAME COLUMN `${dbColumn.getTable.getTableName}.`${dbColumn.getColumnName} TO `$newColumnName")

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName
    newSQLCommandList(sql"ALTER TABLE `$tableName ALTER (${columnDefinition(modelColumn)})")
  }

  /**
   * A required-constraint change is rendered the same way as a type change, by resending the whole
   * column definition in an ALTER clause.
   */
  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] = {
    val tableName = column.getTable.getTableName
    newSQLCommandList(sql"ALTER TABLE `$tableName ALTER (${columnDefinition(column)})")
  }

  override def createSequence(sequence: Sequence): Seq[SQLCommand] = {
    def startWithText = {
      // The START WITH clause is added only for start values above 1. For example, start value 5
      // yields " START WITH 5", while 1 or 0 yields no clause.
      if (sequence.getStartValue > 1)
        s" START WITH ${sequence.getStartValue}" else ""
    }

    newSQLCommandList(sql"CREATE SEQUENCE `${sequence.getName} $startWithText")
  }

  // The sequence is recreated under the new name, continuing from its current value.
  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] = {
    def retrieveActualStartValue: Option[Long] =
      executeQueryOption[Long](sql"SELECT `${dbSequence.getName}.nextval FROM DUMMY")

    // The start value is taken from the cached actual value if there is one, otherwise from
    // nextval on DUMMY, otherwise it is 1. For example, no cache and nextval 42 give 42.
    val startValue: Long = dbSequence.getActualStartValue.orElse(retrieveActualStartValue).getOrElse(1L)
    // Caching the value lets a repeated call skip the nextval query.
    dbSequence.setActualStartValue(startValue)
    val newSequence = new Sequence(dbSequence.getColumn, modelSequenceName, startValue, startValue - 1)
    // The drop must come before the create.
    dropSequence(dbSequence) ++ createSequence(newSequence)
  }

  override def addColumn(column: Column): Seq[SQLCommand] = {
    val tableName = column.getTable.getTableName
    newSQLCommandList(sql"ALTER TABLE `$tableName ADD (${columnDefinition(column)})")
  }

  override def dropColumn(column: Column): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} DROP(`${column.getColumnName})")
}
