/*
 * Adds a column for PostgreSQL so that existing rows receive the column's default value, then
 * removes that default from the column's definition. Autonumber columns keep the inherited
 * AddAndFillColumnRenderer behaviour. Other columns get one ALTER TABLE ADD command with an inline
 * DEFAULT clause, followed by a DROP DEFAULT command only when a default exists.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{AddAndFillColumnRenderer, DdlRenderer}
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand

trait PostgreSQLAddAndFillColumnRenderer extends AddAndFillColumnRenderer {
  this: DdlRenderer =>

  override def addAndFillColumn(column: Column): Seq[SQLCommand] = {
    // autonumber require special handling
    if (column.isAutoNumber) {
      return super.addAndFillColumn(column)
    }

    val defaultValue = getDefaultValueAsJavaObject(column)
    val tableName = column.getTable.getTableName
    if (defaultValue.isDefined) {
      // Adding with DEFAULT fills every existing row, and dropping the default right after keeps
      // those filled values while new inserts get no default.
      Seq(addColumnCommand(defaultValue, tableName, column), dropDefaultCommand(tableName, column))
    } else {
      Seq(addColumnCommand(defaultValue, tableName, column))
    }
  }

  private def columnDef(column: Column): String = {
    columnDefinition(column)
  }

  private def defaultPart(defaultValue: Option[Any]): String = {
    defaultValue match {
      // The value is turned into SQL text by oqlRenderer, so its quoting and format follow
      // getRenderedValue.
      case Some(value) => " DEFAULT " + oqlRenderer.getRenderedValue(value)
      case None => ""
    }
  }

  private def addColumnCommand(defaultValue: Option[Any], tableName: String, column: Column): SQLCommand = {
    newSQLCommand(
      sql"ALTER TABLE `$tableName ADD ${columnDef(column)}${defaultPart(defaultValue)}"
    )
  }
  private def dropDefaultCommand(tableName: String, column: Column) = {
    newSQLCommand(
      sql"ALTER TABLE `$tableName ALTER `${column.getColumnName} DROP DEFAULT"
    )
  }

}
