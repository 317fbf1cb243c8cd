/*
 * Renders MySQL-specific DDL by plugging MySQL renderers into the generic DDLRenderer, and each
 * inner renderer appends SQLCommandImpl statements to the caller's command list rather than
 * returning them. Column type changes and required-flag changes both go through one MODIFY-based
 * helper. Renames use CHANGE with a rebuilt definition, and dropping generated-key behavior emits
 * nothing.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

class MySQLDDLRenderer(dataStore: JDBCDataStore) extends DDLRenderer(dataStore: JDBCDataStore) with SqlWriter {

  override def supportsSequences(): Boolean = {
    false
  }

  /**
   * Renders the full column definition through the base renderer into a buffer and wraps it in one
   * ALTER TABLE ... MODIFY command; MODIFY restates the entire column, which is why both type and
   * nullability changes reuse this helper.
   */
  def getAlterColumnTypeCommand(column: Column) : SQLCommandImpl = {
    val columnDefinition = new java.lang.StringBuilder()
    renderColumnDefinition(columnDefinition, column)
    new SQLCommandImpl(sql"ALTER TABLE `${column.getTable.getTableName} MODIFY $columnDefinition")
  }

  // The quote characters are set before the renderers are registered because the alter-table-name
  // renderer reads identifierOpeningQuote and identifierClosingQuote when it is constructed.
  setIdentifierOpeningQuote("`")
  setIdentifierClosingQuote("`")
  setAlterTableNameRenderer(new templaterenderers.TemplateAlterTableNameRenderer(this, "ALTER TABLE %s RENAME TO %s", identifierOpeningQuote, identifierClosingQuote))
  setAlterColumnNameRenderer(new MySQLAlterColumnNameRenderer(this))
  setAlterColumnTypeRenderer(new MySQLAlterColumnTypeRenderer(this))
  setAlterColumnRequiredConstraintRenderer(new MySQLAlterColumnRequiredConstraintRenderer(this))
  setDropIndexRenderer(new MySQLDropIndexRenderer(this))
  setDropDatabaseGeneratedKeyBehaviorRenderer(MySQLDropDatabaseGeneratedKeyBehaviorRenderer)
  setInheritanceRenderer(new MySQLInheritanceRenderer(dataStore, this))

  class MySQLDropIndexRenderer(ddlRenderer: DDLRenderer) extends DropIndexRenderer(ddlRenderer) {
    override def render(commands: java.util.List[SQLCommand],
                        index: Index): Unit = {
      commands.add(new SQLCommandImpl(sql"DROP INDEX `${index.getName} ON `${index.getTable.getTableName}"))
    }
  }

  class MySQLAlterColumnNameRenderer(ddlRenderer: DDLRenderer) extends AlterColumnNameRenderer(ddlRenderer) {
    override def render(commands: java.util.List[SQLCommand],
                        dbColumn: Column, newColumnName: String): Unit = {
      val tableName: String = dbColumn.getTable.getTableName
      val oldColumnName: String = dbColumn.getColumnName
      // MySQL CHANGE requires the complete column definition, so nullability is appended
      // explicitly: a required column gets its mapped type followed by NOT NULL, which keeps the
      // constraint across the rename.
      val columnDef: String = renderer.getMapper.getSQLColumnDefinition(dbColumn) + (if (dbColumn.isRequired) " NOT NULL" else " NULL")
      val command = sql"ALTER TABLE `$tableName CHANGE `$oldColumnName `$newColumnName $columnDef"
      commands.add(new SQLCommandImpl(command))
    }
  }

  class MySQLAlterColumnTypeRenderer(ddlRenderer: DDLRenderer) extends AlterColumnTypeRenderer(ddlRenderer) {
    override def render(commands: java.util.List[SQLCommand],
                        modelColumn: Column, dbColumn: Column): Unit = {
      // The new definition comes entirely from the model column; dbColumn plays no part in the
      // emitted command.
      commands.add(getAlterColumnTypeCommand(modelColumn))
    }
  }

  class MySQLAlterColumnRequiredConstraintRenderer(ddlRenderer: DDLRenderer) extends AlterColumnRequiredConstraintRenderer(ddlRenderer) {
    override def render(commands: java.util.List[SQLCommand], column: Column): Unit = {
      commands.add(getAlterColumnTypeCommand(column))
    }
  }

  object MySQLDropDatabaseGeneratedKeyBehaviorRenderer extends DropDatabaseGeneratedKeyBehaviorRenderer(MySQLDDLRenderer.this) {
    override def render(commands: java.util.List[SQLCommand], column: Column): Unit = {
      // nothing needs to be done
    }
  }

}
