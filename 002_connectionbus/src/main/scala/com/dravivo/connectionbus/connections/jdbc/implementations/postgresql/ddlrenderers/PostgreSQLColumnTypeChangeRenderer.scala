/*
 * Renders PostgreSQL column type changes, converting a DOUBLE column to DECIMAL in a single ALTER
 * COLUMN TYPE statement with a USING clause; every other type pair keeps the inherited
 * ColumnTypeChangeRenderer behaviour. The USING clause is built as an OQL CASE expression and
 * rendered by oqlRenderer into SQL text plus bound parameter values, which are then copied onto
 * the command.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers

import java.sql.Types

import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{ColumnTypeChangeRenderer, DdlRenderer}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

trait PostgreSQLColumnTypeChangeRenderer extends ColumnTypeChangeRenderer with SqlWriter {
  this: DdlRenderer =>

  override def columnTypeChange(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] = {
    val existingType = dbColumn.getType
    val newType = modelColumn.getType

    (existingType, newType) match {
      case (Types.DOUBLE, Types.DECIMAL) =>
        addConvertDoubleToDecimalCommand(dbColumn, modelColumn)
      case _ => super.columnTypeChange(dbColumn, modelColumn)
    }
  }

  private def addConvertDoubleToDecimalCommand(dbColumn: Column, modelColumn: Column) = {
    // Values that do not fit the new precision and scale are replaced by the default value
    val tableName = modelColumn.getTable.getTableName
    val columnName = modelColumn.getColumnName
    val columnDefinition = mapper.getSQLColumnDefinition(modelColumn)
    val columnExpr: SelectorLocation = new SelectorLocation(columnName)
    // This is the magnitude limit for the integer digits, precision minus scale; for example, with
    // a base of 10, DECIMAL(5,2) gives 10^3 = 1000.
    val lengthOfDecimal: Double = Math.pow(ColumnTypeChangeRenderer.DecimalLengthBaseValue, modelColumn.getPrecision - modelColumn.getScale)
    val whereTerm = new WhereTerm(
      WhereTerm.WhereTermOperatorType.GREATER,
      new ValueFloat(lengthOfDecimal),
      columnExpr)
    val belowLowerLimitTerm = new WhereTerm(
      WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL,
      new ValueFloat(-lengthOfDecimal),
      columnExpr)

    // A model default is cast to java.math.BigDecimal, so any other type fails here; without a
    // default, values that don't fit become NULL.
    val defaultExpression: Value = getDefaultValueAsJavaObject(modelColumn) match {
      case Some(value) => new ValueDecimal(value.asInstanceOf[java.math.BigDecimal])
      case None => ValueNull.getInstance()
    }

    // The lower-limit test comes first, so large negative values take the default; values matching
    // neither test, NULL included, fall to the else branch.
    val conversionExpr: CaseExpr = new CaseExpr()
      .addWhen(belowLowerLimitTerm, defaultExpression)
      .addWhen(whereTerm, columnExpr)
      .setElseExpr(defaultExpression)

    val conversionExprBuilder: QueryStringBuilder = oqlRenderer.render(dataStore.getComponent.createSystemContext(), conversionExpr)
    val query: String = sql"ALTER TABLE `$tableName ALTER COLUMN `$columnName TYPE $columnDefinition USING ${conversionExprBuilder.toString}"
    val command = new SQLCommandImpl(query)
    import scala.collection.JavaConverters._
    // Values are added in the order the renderer returns them, so they line up with the
    // placeholders in the USING clause.
    for (parameterValue <- conversionExprBuilder.getParameterValues.asScala) {
      command.addParameter(parameterValue)
    }
    Seq(command)
  }
}
