/*
 * Rewrites an Oracle column type change as a column rebuild when a DECIMAL column must become
 * NVARCHAR, BIGINT, INTEGER or DOUBLE, or must lose precision or scale. All other changes use the
 * inherited ColumnTypeChangeRenderer behaviour. The rebuild moves the column to a random temporary
 * name, adds a column with the original name and the model's type, fills it through a rendered
 * update and drops the temporary column, concatenating the commands in that order.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers

import java.lang.Math.pow
import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{ColumnTypeChangeRenderer, DdlRenderer}
import com.dravivo.connectionbus.retrieve.query.oql.DataType.STRING
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType.CAST
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType.GREATER
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import org.apache.commons.lang3.StringUtils.remove

trait OracleColumnTypeChangeRenderer extends ColumnTypeChangeRenderer {
  // The self-type restricts this trait to classes that are also a DdlRenderer.
  self: DdlRenderer =>

  override def columnTypeChange(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] = {
    // Example: a DECIMAL(12,4) column modelled as DECIMAL(12,2) has a smaller scale, so it is
    // rebuilt instead of altered directly.
    if (shouldConvertColumn(dbColumn, modelColumn) || smallerPrecisionOrScale(dbColumn, modelColumn)) {
      convertToDifferentColumnType(dbColumn, modelColumn)
    }
    else {
      super.columnTypeChange(dbColumn, modelColumn)
    }
  }

  private def convertToDifferentColumnType(dbColumn: Column, modelColumn: Column) = {
    val (changeOldColumnNameToTempCommands, tempColumnName) = createChangeOldColumnNameToTempCommands(dbColumn)
    val (addColumnCommands, newColumn) = createAddColumnCommands(dbColumn, modelColumn)
    val updateNewColumnCommands = createUpdateNewColumnWithOldValueCommands(tempColumnName, newColumn, dbColumn, modelColumn)
    val dropTempColumnCommands = dropColumn(dbColumn.clone().setColumnName(tempColumnName))
    // The rename must come first so the add can reuse the name, and the update must run before the
    // temporary column is dropped.
    changeOldColumnNameToTempCommands ++ addColumnCommands ++ updateNewColumnCommands ++ dropTempColumnCommands
  }

  private def shouldConvertColumn(dbColumn: Column, modelColumn: Column): Boolean = {
    modelColumn.getType match {
      case Types.NVARCHAR | Types.BIGINT | Types.INTEGER | Types.DOUBLE => dbColumn.getType == Types.DECIMAL
      case _ => false
    }
  }

  private def smallerPrecisionOrScale(dbColumn: Column, modelColumn: Column): Boolean = {
    modelColumn.getType == Types.DECIMAL && dbColumn.getType == Types.DECIMAL &&
      (modelColumn.getPrecision < dbColumn.getPrecision || modelColumn.getScale < dbColumn.getScale)
  }

  private def createChangeOldColumnNameToTempCommands(dbColumn: Column) = {
    // Each call yields a new UUID with dashes removed, mapped to a database name so it will not
    // clash with existing columns.
    val tempColumnName = mapper.getDatabaseName(remove(java.util.UUID.randomUUID.toString, '-'), 0)
    val alterColumnNameCommands = alterColumnName(dbColumn, tempColumnName)
    (alterColumnNameCommands, tempColumnName)
  }

  private def createAddColumnCommands(dbColumn: Column, modelColumn: Column) = {
    // Only the type attributes come from the model; name and table stay those of the database
    // column.
    val typeChangedDbColumn = dbColumn.clone()
      .setType(modelColumn.getType)
      .setLength(modelColumn.getLength)
      .setPrecision(modelColumn.getPrecision)
      .setScale(modelColumn.getScale)
    val addColumnCommands = addColumn(typeChangedDbColumn)
    (addColumnCommands, typeChangedDbColumn)
  }

  private def createSourceExprForDecimals(modelColumn: Column, sourceColumn: SelectorLocation) = {
    // Example: precision 7 and scale 3 give the base raised to 4 as the limit; the checks are
    // strict, so exactly the limit or its negative also ends up NULL.
    val maxValueOfDecimal = pow(ColumnTypeChangeRenderer.DecimalLengthBaseValue, modelColumn.getPrecision - modelColumn.getScale)
    val whereTerm = new WhereTerm(GREATER, new ValueFloat(maxValueOfDecimal), sourceColumn)
    val lowerWhereTerm = new WhereTerm(GREATER, sourceColumn, new ValueFloat(-maxValueOfDecimal))
    // Values outside minus the limit to the limit become NULL.
    val lowerCaseExpr = new CaseExpr().addWhen(lowerWhereTerm, sourceColumn).setElseExpr(ValueNull.getInstance())
    new CaseExpr().addWhen(whereTerm, lowerCaseExpr).setElseExpr(ValueNull.getInstance())
  }

  private def createUpdateNewColumnWithOldValueCommands(sourceColumnName: String, targetColumn: Column, dbColumn: Column, modelColumn: Column) = {
    val sourceColumn = new SelectorLocation(sourceColumnName)
    val sourceExpr = modelColumn.getType match {
      case Types.NVARCHAR => new ExtendedFunction(CAST).addItem(sourceColumn).addItem(STRING)
      case Types.DECIMAL => createSourceExprForDecimals(modelColumn, sourceColumn)
      // This case is reached only by BIGINT, INTEGER and DOUBLE targets, which take the raw value
      // with no cast or range check.
      case _ => sourceColumn
    }
    // With no filter in the update, every row is copied from its own temporary column value.
    val updateQuery = new UpdateQuery(dbColumn.getTable.getTableName).addTerm(targetColumn.getColumnName, sourceExpr)
    val query = oqlRenderer.render(updateQuery)
    Seq(new SqlCommandImpl(query))
  }
}
