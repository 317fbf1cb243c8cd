/*
 * Adds a column and, for autonumber columns, fills existing rows with consecutive numbers using a
 * SQL Server UPDATE over a derived table numbered by ROW_NUMBER in primary key order.
 * Non-autonumber columns use the inherited behaviour.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{AddAndFillColumnRenderer, DdlRenderer}
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl

trait SQLServerAddAndFillColumnRenderer extends AddAndFillColumnRenderer {
  this: DdlRenderer =>

  override def addAndFillColumn(column: Column) = {
    if (column.isAutoNumber) {
      addAndFillAutonumberColumn(column)
    } else {
      super.addAndFillColumn(column)
    }
  }

  private def addAndFillAutonumberColumn(column: Column): Seq[SQLCommand] = {

    def query: String = {
      // Data should start from default value
      val autonumberAddition = if (column.getDefaultValue.toLong > 0) column.getDefaultValue.toLong - 1 else 0
      val tableName = column.getTable.getTableName
      // ROW_NUMBER requires order
      val idColumnName = SQLServerAddAndFillColumnRenderer.getPrimaryKeyColumn(column.getTable).getColumnName
      // Alias of the derived table that is updated
      val tableAlias = "table$$"
      // Alias of the generated row number column
      val rowNumberAlias = "row_number$$"

      sql"""
UPDATE $tableAlias
SET $tableAlias.${column.getColumnName} = $tableAlias.$rowNumberAlias + $autonumberAddition
FROM
(
  SELECT ${column.getColumnName}, ROW_NUMBER() OVER(ORDER BY $idColumnName) AS $rowNumberAlias
  FROM $tableName
) AS $tableAlias
"""
    }

    // The UPDATE is appended after the column-adding commands because it writes to the new column.
    addColumn(column) :+ new SqlCommandImpl(query)
  }
}

object SQLServerAddAndFillColumnRenderer {
  protected def getPrimaryKeyColumn(table: Table): Column = {
    val columns = table.getPrimaryKey.getColumns
    // Fails with IllegalArgumentException for composite or empty keys, since the ordering uses
    // exactly one column.
    require(columns.size == 1, s"Expected only one primary key column for table ${table.getTableName}.")
    columns.get(0)
  }
}
