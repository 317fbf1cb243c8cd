/*
 * Renders MySQL DDL by overriding the generic renderer with backtick quoting and no sequence
 * support. Table creation opens a pooled connection to check three InnoDB settings through the
 * store's MySQL configurator before choosing a row format. Column renames and type or nullability
 * changes restate the full column definition. Unique and foreign-key constraints are dropped
 * through MySQL's ALTER TABLE forms. Autonumber columns are added and then numbered with a session
 * variable.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.sql.Connection

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.ForeignKeyConstraint
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

import scala.util.Using

class MySqlDdlRenderer(val dataStore: JdbcDataStore) extends DdlRenderer {
  override val supportsSequences: Boolean = false
  override val idOpenChar = "`"
  override val idCloseChar = "`"

  override def inheritanceRenderer(identifierPool: IdentifierPool): InheritanceRenderer =
    new MySqlInheritanceRenderer(this.dataStore, this, identifierPool)

  override def createTableAsString(table: Table) = {
    val configurator = this.dataStore.getConfigurator.asInstanceOf[MySqlDataStoreConfigurator]

    // The connection is closed by Using.resource even if a check throws. Only when all three
    // checks return true is ROW_FORMAT=DYNAMIC appended; any false falls through and appends a
    // single space.
    Using.resource(this.dataStore.getConnection) { c: Connection =>
      (configurator.hasInnoDbLargePrefix(c), configurator.hasInnoDbBarracudaFileFormat(c), configurator.hasInnoDbFilePerTable(c))
    } match {
      case (true, true, true) => super.createTableAsString(table) + " ROW_FORMAT=DYNAMIC"
      case _ => super.createTableAsString(table) + " "
    }
  }

  /**
   * MODIFY restates the whole column definition, so type changes and required-flag changes both
   * come through this one builder.
   */
  private def getAlterColumnTypeCommand(column: Column): String =
    sql"ALTER TABLE `${column.getTable.getTableName} MODIFY ${columnDefinition(column)}"

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] =
    newSQLCommandList(
      sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName"
    )

  /**
   * CHANGE needs the complete definition, so the NULL or NOT NULL suffix is always given; leaving
   * it out would reset the column's nullability.
   */
  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName()
    val oldColumnName = dbColumn.getColumnName
    val columnDef = mapper.getSqlColumnDefinition(dbColumn) + (if (dbColumn.isRequired) " NOT NULL" else " NULL" )

    newSQLCommandList(
      sql"ALTER TABLE `$tableName CHANGE `$oldColumnName `$newColumnName $columnDef"
    )
  }

  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    newSQLCommandList(getAlterColumnTypeCommand(modelColumn))

  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] =
    newSQLCommandList(getAlterColumnTypeCommand(column))

  override def dropIndex(index: Index): Seq[SQLCommand] =
    newSQLCommandList(
      sql"DROP INDEX `${index.getName} ON `${index.getTable.getTableName}"
    )

  /**
   * Yields no commands, matching supportsSequences being false.
   */
  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] = Seq()

  /**
   * MySQL backs unique constraints with an index of the same name, so dropping that index removes
   * the constraint.
   */
  override def dropUniqueConstraint(constraint: TableUniqueConstraint): Seq[SQLCommand] =
    newSQLCommandList(
      sql"ALTER TABLE `${constraint.table.getTableName} DROP INDEX `${constraint.name}"
    )

  /** MySQL before 8.0.19 knows no DROP CONSTRAINT; DROP FOREIGN KEY works in every version. */
  override def dropForeignKeyConstraint(constraint: ForeignKeyConstraint): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${constraint.column.getTable.getTableName} DROP FOREIGN KEY `${constraint.name}")

  override def addAndFillColumn(column: Column): Seq[SQLCommand] = {
    // Numbers the existing rows consecutively, starting at the column's default value
    def query(column:Column) = {
      // With a default of 5, indexStart is 4 and the first updated row gets 5. With a default of 0
      // or less, numbering starts at 1.
      val indexStart = if (column.getDefaultValue.toLong > 0) (column.getDefaultValue.toLong - 1) else 0

      // @index is a session variable, so SET and UPDATE must run on the same connection. Without
      // ORDER BY, rows are numbered in whatever order MySQL updates them.
      sql"""
SET @index := $indexStart;

UPDATE ${column.getTable.getTableName()}
SET ${column.getColumnName} = @index := @index + 1
"""
    }

    def addAndFillAutonumberColumn(column: Column): Seq[SQLCommand] = {
      // The column must exist before the UPDATE that fills it, so addColumn's commands come first.
      addColumn(column) :+ new SqlCommandImpl(query(column))
    }

    // Columns that are not autonumbered keep the base class behaviour.
    if (column.isAutoNumber)
      addAndFillAutonumberColumn(column) else super.addAndFillColumn(column)
  }
}
