/*
 * Renders SAP HANA DDL for changing a column's type and works as a mix-in for a DdlRenderer. When
 * an NVARCHAR column shrinks, the change runs as a sequence: rename the old column, add the new
 * one, copy the values truncated to the new length, then drop the old column. Other
 * NVARCHAR-to-NVARCHAR changes, and any target type not listed, go to the inherited renderer. An
 * NVARCHAR, BIGINT or DECIMAL target reached from another type is converted with a matching data
 * type.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import java.util.UUID

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{ DdlRenderer, ColumnTypeChangeRenderer }
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.shared.util.StringUtils
import java.sql.Types

trait SapHanaColumnTypeChangeRenderer extends ColumnTypeChangeRenderer with SqlWriter {
  this: DdlRenderer =>

  override def columnTypeChange(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] = {
    // True when the model gives a positive length that is below the database length, or when the
    // database length is 0; e.g. db 100 with model 50 gives true, and model 0 always gives false.
    def reduceLength(dbc: Int, mdc: Int) = mdc > 0 && (dbc == 0 || mdc < dbc)

    val dbType = dbColumn.getType
    val modelType = modelColumn.getType
    // Only shrinking NVARCHAR columns take the copy path, because its copy step cuts each value to
    // the new length.
    if (dbType == Types.NVARCHAR && modelType == Types.NVARCHAR && reduceLength(dbColumn.getLength, modelColumn.getLength))
      copy(dbColumn, modelColumn)(shortenStrings)
    else if (dbType == Types.NVARCHAR && modelType == Types.NVARCHAR)
      super.columnTypeChange(dbColumn, modelColumn)
    else modelType match {
      case Types.NVARCHAR => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))
      case Types.BIGINT => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.LONG))
      case Types.DECIMAL => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.DECIMAL))
      case _ => super.columnTypeChange(dbColumn, modelColumn)
    }
  }

  // Renames the existing column to a temporary name, adds the new column, copies the data over and drops the old one.
  private def copy(dbColumn: Column, modelColumn: Column)(doCopy: (Column, Column) => Seq[SQLCommand]): Seq[SQLCommand] = {
    // A random UUID with its dashes removed, mapped with 0, becomes the temporary name for the
    // existing column.
    val tempColumnName = mapper.getDatabaseName(StringUtils.remove(UUID.randomUUID.toString, '-'), 0)
    val oldDbColumn = dbColumn.clone().setColumnName(tempColumnName)
    val newDbColumn = cloneColumn(dbColumn, modelColumn)
    alterColumnName(dbColumn, tempColumnName) ++
      addColumn(newDbColumn) ++
      doCopy(oldDbColumn, newDbColumn) ++
      dropColumn(oldDbColumn)
  }

  // Copies the values truncated to the target column's length.
  private def shortenStrings(from: Column, to: Column): Seq[SQLCommand] = {
    // A single UPDATE on the table sets the new column to LEFT(old column, new length) and is
    // rendered as one command; e.g. length 50 keeps each value's first 50 characters.
    val updateQuery = new UpdateQuery(new FromLocation(to.getTable.getTableName))

    val leftFunction = new ExtendedFunction(ExtendedFunction.FunctionType.LEFT)
    leftFunction.addItem(new SelectorLocation(from.getColumnName))
    leftFunction.addItem(new ValueInt(to.getLength))
    val updateTerm = new UpdateTerm(new SelectorLocation(to.getColumnName), leftFunction)
    updateQuery.addUpdateTerm(updateTerm)

    Seq(new SqlCommandImpl(oqlRenderer.render(updateQuery)))
  }

}
