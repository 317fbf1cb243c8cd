/*
 * Builds the single UPDATE that copies a source column's values into a destination column when a
 * column type changes. Each strategy supplies the SET term's target and value through
 * getUpdateQuerySides. createUpdateQuery places that term in an UpdateQuery on the destination's
 * table, renders it with the given IOqlRenderer and returns it as one command. CopyCastData casts
 * the source and guards decimal targets with nested CASE expressions, while CopyTruncatedData
 * keeps only the leftmost characters.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import java.math.BigDecimal
import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.ColumnTypeChangeRenderer.{DestinationDbColumn, SourceDbColumn}
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType.GREATER
import com.dravivo.connectionbus.retrieve.query.oql._

trait CopyStrategy {
  def getUpdateQuerySides(to: DestinationDbColumn, from: SourceDbColumn): UpdateQueryInfo

  final def createUpdateQuery(
    destinationDbColumn: DestinationDbColumn,
    sourceDbColumn: SourceDbColumn,
    oqlRenderer: IOqlRenderer
  ): Seq[SQLCommand] = {
    // No where term is added, so the rendered statement updates every row of the destination
    // table.
    val updateQuery = new UpdateQuery(new FromLocation(destinationDbColumn.getTable.getTableName()))
    val updateQueryInfo: UpdateQueryInfo = getUpdateQuerySides(destinationDbColumn, sourceDbColumn)
    val updateTerm = new UpdateTerm(updateQueryInfo.leftSide, updateQueryInfo.rightSide)
    updateQuery.addUpdateTerm(updateTerm)
    Seq(new SqlCommandImpl(oqlRenderer.render(updateQuery)))
  }
}

final case class CopyCastData(dt: DataType, getDefaultValue: Column => Option[Any]) extends CopyStrategy {
  override def getUpdateQuerySides(to: DestinationDbColumn, from: SourceDbColumn) =
    // A DECIMAL target casts the range-guarded CASE result, and any other target casts the plain
    // source column.
    UpdateQueryInfo(
      new SelectorLocation(to.getColumnName()),
      createCastDataTypeExpr(
        to, from,
        if (to.getType() == Types.DECIMAL) createDecimalCaseExpression(to, from)
        else new SelectorLocation(from.getColumnName()),
        dt
      )
    )

  // Source values too large or too small for the new precision are replaced by the column's default value (or NULL)
  def createDecimalCaseExpression(modelColumn: Column, sourceColumn: Column): CaseExpr = {
    // The limit on the integer part is the base raised to precision minus scale, so precision 5
    // and scale 2 give the base to the third power.
    val copyDataFromSourceColumn =
      Math.pow(
        ColumnTypeChangeRenderer.DecimalLengthBaseValue, modelColumn.getPrecision() - modelColumn.getScale()
      )
    val sourceColumnLocation = new SelectorLocation(sourceColumn.getColumnName())

    // Both bounds are strict, so a value equal to plus or minus the limit also falls to the
    // default.
    val whereTerm = new WhereTerm(
      GREATER, new ValueFloat(copyDataFromSourceColumn), sourceColumnLocation
    )
    val lowerWhereTerm = new WhereTerm(
      GREATER, sourceColumnLocation, new ValueFloat(-copyDataFromSourceColumn)
    )
    // The default must be a java.math.BigDecimal, or this cast throws ClassCastException.
    def toValueDecimal(a: Any) = new ValueDecimal(a.asInstanceOf[BigDecimal])
    val defaultDecimalExpression = getDefaultValue(modelColumn)
      .map(toValueDecimal)
      .getOrElse(ValueNull.getInstance())
    val lowerCaseExpr = new CaseExpr().addWhen(lowerWhereTerm, sourceColumnLocation).setElseExpr(
      defaultDecimalExpression
    )
    // The outer CASE checks the upper bound and the inner CASE the lower one, so only values
    // passing both are copied unchanged.
    new CaseExpr().addWhen(whereTerm, lowerCaseExpr).setElseExpr(
      defaultDecimalExpression
    )
  }

  private def createCastDataTypeExpr(
    modelColumn: Column,
    dbColumn: Column,
    sourceColumn: SelectColumn,
    dataType: DataType
  ): ExtendedFunction = {
    val castFunction = new ExtendedFunction(
      FunctionType.CAST
    ).addItem(sourceColumn).addItem(dataType)
    // Only string casts get a length: the model length when positive, else an NVARCHAR source's
    // positive length, else none.
    if (dataType == DataType.STRING) {
      if (modelColumn.getLength > 0)
        castFunction.addItem(modelColumn.getLength)
      else if (
        dbColumn.getType == Types.NVARCHAR &&
        dbColumn.getLength > 0
      )
        castFunction.addItem(dbColumn.getLength)
    }
    castFunction
  }
}

final case class CopyTruncatedData(newLength: Int) extends CopyStrategy {
  override def getUpdateQuerySides(to: DestinationDbColumn, from: SourceDbColumn): UpdateQueryInfo = {
    val leftSide = new SelectorLocation(to.getColumnName())
    val leftFunction = new ExtendedFunction(FunctionType.LEFT)
    leftFunction.addItem(new SelectorLocation(from.getColumnName()))
    // addItem returns the function itself, so the right side is LEFT(source, newLength).
    val rightSide = leftFunction.addItem(new ValueInt(newLength))
    UpdateQueryInfo(leftSide, rightSide)
  }
}
