package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.ColumnTypeChangeRenderer.{DecimalLengthBaseValue => DecimalPrecision}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{ColumnTypeChangeRenderer, DdlRenderer}
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter

import scala.jdk.CollectionConverters._

/**
  * Handles the column change cases for PostgreSQL that are different from other databases
  */
trait PostgreSqlColumnTypeChangeRenderer extends ColumnTypeChangeRenderer with SqlWriter {
  engine: DdlRenderer =>

  override def columnTypeChange(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] =
    (dbColumn.getType, modelColumn.getType) match {
      // Only a DOUBLE to DECIMAL change gets the range-checked conversion; every other pair goes
      // to the generic renderer.
      case (java.sql.Types.DOUBLE, java.sql.Types.DECIMAL) =>
        addConvertDoubleToDecimalCommand(dbColumn, modelColumn)

      case _ => super.columnTypeChange(dbColumn, modelColumn)
    }

  /**
    * PostgreSQL cannot convert any double to a decimal if the decimal is too small.
    * Converts the column while replacing the values that are out of range
    * with the current default value or null
    */
  private def addConvertDoubleToDecimalCommand(dbColumn: Column, modelColumn: Column) = {

    val tableName = modelColumn.getTable.getTableName
    val columnName = modelColumn.getColumnName
    val columnDefinition = mapper.getSqlColumnDefinition(modelColumn)

    val columnExpr = new SelectorLocation(columnName)
    // This is the bound on the integer part. For example, precision 10 and scale 2 give
    // DecimalPrecision raised to the 8th power.
    val lengthOfDecimal = Math.pow(DecimalPrecision, (modelColumn.getPrecision - modelColumn.getScale))
    // These hold when the column value lies strictly between minus the bound and the bound, so
    // those rows keep their value in the CASE.
    val whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, new ValueFloat(lengthOfDecimal), columnExpr)
    val lowerWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, columnExpr, new ValueFloat(-lengthOfDecimal))
    // Rows outside the bound get the model default, or NULL without one. The default is cast to
    // BigDecimal, so any other type throws ClassCastException.
    val defaultExpression = getDefaultValueAsJavaObject(modelColumn) match {
      case Some(value) => new ValueDecimal(value.asInstanceOf[java.math.BigDecimal])
      case None => ValueNull.getInstance
    }
    val lowerConversionExpr = new CaseExpr().addWhen(lowerWhereTerm, columnExpr).setElseExpr(defaultExpression)
    val conversionExpr = new CaseExpr().addWhen(whereTerm, lowerConversionExpr).setElseExpr(defaultExpression)
    val conversionExprBuilder = oqlRenderer.render(conversionExpr)

    val query = sql"""ALTER TABLE `${tableName} ALTER COLUMN `${columnName} TYPE ${columnDefinition} USING ${conversionExprBuilder.toString}"""
    val command = new SqlCommandImpl(query)
    // The rendered CASE carries bound parameters. They are added in rendering order so they line
    // up with the placeholders.
    conversionExprBuilder.getParameterValues.asScala.foreach(command.addParameter)

    Seq(command)
  }
}
