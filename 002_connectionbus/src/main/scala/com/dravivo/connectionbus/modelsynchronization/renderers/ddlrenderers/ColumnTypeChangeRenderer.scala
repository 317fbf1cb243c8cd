/*
 * Renders the SQL commands that change a database column's type to match a model column,
 * dispatching first on the database column's current JDBC type and then on the model column's
 * type. Each case either alters the type in place or rebuilds the column. A rebuild renames the
 * column to a temporary name, adds the typed column under the old name, copies the data with an
 * UPDATE and drops the temporary column. The UPDATE may wrap values in a CAST or, for decimal
 * targets, in a range-guarding CASE. Strings that get shorter are first truncated with LEFT. The
 * DDL building blocks, the mapper and the OQL renderer come from the self-typed DdlRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import java.sql._

import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._

object ColumnTypeChangeRenderer {
  /**
   * Base of the power of ten that gives the decimal range limit in createDecimalCaseExpression.
   */
  val DecimalLengthBaseValue = 10

  // Roles of the columns and expressions when data is copied from one column into another
  type SourceDbColumn = Column
  type DestinationDbColumn = Column
  type SourceSelectColumn = SelectColumn
  type DestinationSelectColumn = SelectorLocation
}

/**
 * The self type restricts mixing in to DdlRenderer, which supplies mapper, oqlRenderer,
 * alterColumnName, addColumn, dropColumn, alterColumnType and getDefaultValueAsJavaObject.
 */
trait ColumnTypeChangeRenderer {
  self: DdlRenderer =>

  /**
   * Returns the commands in execution order and mutates dbColumn, so its type afterwards reflects
   * the model. Type pairs missing from the nested matches raise a scala.MatchError rather than
   * ConnectionBusRuntimeException.
   */
  def columnTypeChange(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] = {
    def renderFromBigint(dbColumn: Column, modelColumn: Column) = modelColumn.getType match {
      case Types.NVARCHAR | Types.LONGNVARCHAR => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))
      case Types.DECIMAL => alterColumnType(modelColumn, dbColumn)
      case Types.DOUBLE => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.FLOAT))
    }

    def renderFromDecimal(dbColumn: Column, modelColumn: Column) = {
      // Integer digits are precision minus scale. For example, database DECIMAL(12,4) has 8 and
      // model DECIMAL(10,4) has 6, so the column is rebuilt with the CASE guard. Equal or more
      // digits, and non-string target types other than DECIMAL, are altered in place.
      if (modelColumn.getType == Types.DECIMAL && getIntegerLength(modelColumn) < getIntegerLength(dbColumn)) {
        convertToDifferentColumnType(modelColumn, dbColumn)
      } else if (modelColumn.getType == Types.NVARCHAR) {
        renderFromDecimalToVc(modelColumn, dbColumn)
      } else if (modelColumn.getType == Types.LONGNVARCHAR) {
        renderFromDecimalToLongVc(modelColumn, dbColumn)
      } else {
        alterColumnType(modelColumn, dbColumn)
      }
    }

    def renderFromDouble(dbColumn: Column, modelColumn: Column) = modelColumn.getType match {
      case Types.NVARCHAR | Types.LONGNVARCHAR => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))
      case Types.BIGINT => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.LONG))
      // No cast is passed here, but the model type is DECIMAL, so convertToDifferentColumnType
      // still wraps the copied values in the range guard.
      case Types.DECIMAL => convertToDifferentColumnType(modelColumn, dbColumn)
    }

    def renderFromInteger(dbColumn: Column, modelColumn: Column) = modelColumn.getType match {
      case Types.NVARCHAR | Types.LONGNVARCHAR => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))
      case Types.BIGINT => alterColumnType(modelColumn, dbColumn)
      case Types.DECIMAL => alterColumnType(modelColumn, dbColumn)
      case Types.DOUBLE => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.FLOAT))
    }

    def renderFromNvarchar(dbColumn: Column, modelColumn: Column) = {
      modelColumn.getType match {
        case Types.NVARCHAR => {
          // A length of 0 is treated as unlimited. If both lengths are set, the column is altered
          // in place, and a shrink, e.g. 100 to 50, first runs LEFT(col, 50) over every row. A
          // model length with no database length goes through renderFromLongVcToVc, and no model
          // length goes through renderFromVcToLongVc.
          val alterCommands = if (modelColumn.getLength != 0 && dbColumn.getLength != 0) {
            val alterCommands = if (modelColumn.getLength < dbColumn.getLength) {
              shortenDbColumnStrings(dbColumn, modelColumn.getLength) ++ alterColumnTypeCommands(dbColumn, modelColumn)
            } else {
              alterColumnTypeCommands(dbColumn, modelColumn)
            }

            // Only this branch copies the new length back into dbColumn.
            dbColumn.setLength(modelColumn.getLength)

            alterCommands
          } else if (modelColumn.getLength > 0) {

            renderFromLongVcToVc(modelColumn, dbColumn)
          } else {
            renderFromVcToLongVc(modelColumn, dbColumn)
          }

          alterCommands
        }

        // An unlimited string column (LONGNVARCHAR) is the mapping of a string without a length.
        case Types.LONGNVARCHAR => renderFromVcToLongVc(modelColumn, dbColumn)

        case _ =>
          throw new ConnectionBusRuntimeException(s"Cannot change column type ${dbColumn.getType} to NVARCHAR.")
      }
    }

    def alterColumnTypeCommands(dbColumn: Column, modelColumn: Column): Seq[SQLCommand] = {
      alterColumnType(modelColumn, dbColumn)
    }

    // LONGNVARCHAR is matched only when the model wants NVARCHAR; any other target from
    // LONGNVARCHAR reaches the exception below. BOOLEAN is always rebuilt with a STRING cast,
    // whatever the model type.
    val changeCommands = dbColumn.getType match {
      case Types.NVARCHAR => renderFromNvarchar(dbColumn, modelColumn);
      case Types.LONGNVARCHAR if modelColumn.getType == Types.NVARCHAR => renderFromLongVcToVc(modelColumn, dbColumn)
      case Types.BIGINT => renderFromBigint(dbColumn, modelColumn)
      case Types.DECIMAL => renderFromDecimal(dbColumn, modelColumn)
      case Types.INTEGER => renderFromInteger(dbColumn, modelColumn)
      case Types.DOUBLE => renderFromDouble(dbColumn, modelColumn)
      case Types.BOOLEAN => convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))
      case _ => throw new ConnectionBusRuntimeException("Invalid column type: " + dbColumn.getType)
    }
    // Set after the commands are built, because the renderers above still read the old type from
    // dbColumn, e.g. createCastDataTypeExpr's NVARCHAR length check.
    dbColumn.setType(modelColumn.getType)

    changeCommands
  }

  /** An unlimited string column becomes a limited one; values are cut down to the new length first. */
  def renderFromLongVcToVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    // Truncation runs before the rebuild, so the copied values already fit the new length.
    shortenDbColumnStrings(dbColumn, modelColumn.getLength) ++
      convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))

  /** A limited string column becomes an unlimited one. */
  def renderFromVcToLongVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    convertToDifferentColumnType(modelColumn, dbColumn, Some(DataType.STRING))

  /** A decimal column becomes a limited string column. */
  def renderFromDecimalToVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    alterColumnType(modelColumn, dbColumn)

  /** A decimal column becomes an unlimited string column. */
  def renderFromDecimalToLongVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    alterColumnType(modelColumn, dbColumn)

  /** A copy of the database column with the type, length, precision and scale of the model column. */
  protected def cloneColumn(dbColumn: Column, modelColumn: Column): Column =
    dbColumn.clone()
      .setType(modelColumn.getType)
      .setLength(modelColumn.getLength)
      .setPrecision(modelColumn.getPrecision)
      .setScale(modelColumn.getScale)

  /**
   * Rebuilds the column: the old column is renamed to a temporary name, the new column is added
   * under the original name, the data is copied over as the strategy says and the temporary
   * column is dropped. The order matters, as in convertToDifferentColumnType.
   */
  def convertGeneric(modelColumn: Column, dbColumn: Column, copyStrategy: CopyStrategy): Seq[SQLCommand] = {
    // A hyphen-free random UUID, mapped to a database name, so each rebuild gets a fresh temporary
    // column name.
    val tempColumnName: String = mapper.getDatabaseName(StringUtils.remove(java.util.UUID.randomUUID.toString, '-'), 0)
    // Describes the renamed original column, still with its old type, as the copy source.
    val sourceColumn = dbColumn.clone().setColumnName(tempColumnName)
    val destinationColumn = cloneColumn(dbColumn, modelColumn)

    // Renaming first frees the original name for the added column, and the data must be copied
    // before the temporary column is dropped.
    alterColumnName(dbColumn, tempColumnName) ++
      addColumn(destinationColumn) ++
      copyStrategy.createUpdateQuery(destinationColumn, sourceColumn, oqlRenderer) ++
      dropColumn(sourceColumn)
  }

  /** convertGeneric, casting the copied values to the given data type. */
  def convertGenericCastStrategy(modelColumn: Column, dbColumn: Column, dataType: DataType): Seq[SQLCommand] =
    // The default-value lookup is handed to CopyCastData together with the target type.
    convertGeneric(modelColumn, dbColumn, CopyCastData(dataType, getDefaultValueAsJavaObject))

  private def getIntegerLength(column: Column): Int = {
    // For example, precision 12 and scale 4 give 8 integer digits.
    column.getPrecision - column.getScale
  }

  private def convertToDifferentColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    convertToDifferentColumnType(modelColumn, dbColumn, None)
  }

  protected def convertToDifferentColumnType(modelColumn: Column,
                                           dbColumn: Column,
                                           castDataType: Option[DataType]): Seq[SQLCommand] = {
    def alterColumnNameCommand(dbColumn: Column, tempColumnName: String) = alterColumnName(dbColumn, tempColumnName)

    def addColumnCommand(typeChangedDbColumn: Column) = addColumn(typeChangedDbColumn)

    def updateValueCommand(query: QueryStringBuilder) = new SqlCommandImpl(query)

    def renderDropColumnCommand(dbColumn: Column, tempColumnName: String) = {
      dropColumn(dbColumn.clone().setColumnName(tempColumnName))
    }

    val tempColumnName: String = mapper.getDatabaseName(StringUtils.remove(java.util.UUID.randomUUID.toString, '-'), 0)
    // Keeps the original column name, so the UPDATE below writes into the newly added column.
    val typeChangedDbColumn = dbColumn.clone()
      .setType(modelColumn.getType)
      .setLength(modelColumn.getLength)
      .setPrecision(modelColumn.getPrecision)
      .setScale(modelColumn.getScale)

    val sourceBaseLocation: SelectColumn = new SelectorLocation(tempColumnName)
    // Decimal targets get the range guard first; any cast is then applied around the guarded
    // value.
    val sourceColumn: SelectColumn = if (modelColumn.getType == Types.DECIMAL) {
      createDecimalCaseExpression(sourceBaseLocation, modelColumn)
    } else {
      sourceBaseLocation
    }
    val castDataTypeExpr: SelectColumn = castDataType match {
      case Some(dataType) => createCastDataTypeExpr(modelColumn, dbColumn, sourceColumn, dataType)
      case _ => sourceColumn
    }

    // The UPDATE has no where condition, so it copies every row from the temporary column.
    val updateQuery = new UpdateQuery(dbColumn.getTable.getTableName)
        .addTerm(typeChangedDbColumn.getColumnName, castDataTypeExpr)

    val query = oqlRenderer.render(updateQuery)

    // Same order as in convertGeneric: rename, add, copy, drop.
    alterColumnNameCommand(dbColumn, tempColumnName) ++
      addColumnCommand(typeChangedDbColumn) ++
      Seq(updateValueCommand(query)) ++
      renderDropColumnCommand(dbColumn, tempColumnName)
  }

  private def createDecimalCaseExpression(sourceColumn: SelectColumn, modelColumn: Column): CaseExpr = {
    // A value is kept only when it lies strictly between -10^(precision - scale) and
    // 10^(precision - scale). For example, precision 12 and scale 4 gives 10^8, so 123456789 and
    // -123456789 fall to the model default, or NULL if there is none.
    val lengthOfDecimal = Math.pow(
      ColumnTypeChangeRenderer.DecimalLengthBaseValue,
      (modelColumn.getPrecision - modelColumn.getScale).toDouble
    )

    // Outer test: limit > value. With the inner test below, the value is kept only if both hold.
    // Otherwise either else branch yields the same default.
    val whenTerm = new WhereTerm(
      WhereTerm.WhereTermOperatorType.GREATER,
      new ValueFloat(lengthOfDecimal),
      sourceColumn
    )
    val lowerWhenTerm = new WhereTerm(
      WhereTerm.WhereTermOperatorType.GREATER,
      sourceColumn,
      new ValueFloat(-lengthOfDecimal)
    )

    // The model default is cast to java.math.BigDecimal; without one, NULL is used.
    val defaultExpression = getDefaultValueAsJavaObject(modelColumn)
      .map(a => new ValueDecimal(a.asInstanceOf[java.math.BigDecimal]))
      .getOrElse(ValueNull.getInstance())

    new CaseExpr()
      .addWhen(whenTerm, new CaseExpr().addWhen(lowerWhenTerm, sourceColumn).setElseExpr(defaultExpression))
      .setElseExpr(defaultExpression)
  }

  private def createCastDataTypeExpr(modelColumn: Column,
                                     dbColumn: Column,
                                     sourceColumn: SelectColumn,
                                     dataType: DataType): ExtendedFunction = {
    val castFunction = new ExtendedFunction(FunctionType.CAST)
      .addItem(sourceColumn)
      .addItem(dataType)

    // Only string casts carry a length. The model's positive length wins; otherwise a positive
    // length of an NVARCHAR database column is used, e.g. NVARCHAR(80) to LONGNVARCHAR casts with
    // 80. Otherwise no length is added.
    if (dataType == DataType.STRING) {
      if (modelColumn.getLength > 0) {
        castFunction.addItem(modelColumn.getLength)
      } else if (dbColumn.getType == Types.NVARCHAR && dbColumn.getLength > 0) {
        castFunction.addItem(dbColumn.getLength)
      }
    }

    castFunction
  }

  /**
   * Overwrites every row of the column with LEFT(column, newLength) under the column's current
   * name, so it must run before any rename.
   */
  private def shortenDbColumnStrings(dbColumn: Column, newLength: Int): Seq[SQLCommand] = {
    val updateQuery = new UpdateQuery(new FromLocation(dbColumn.getTable.getTableName))
    val leftFunction = new ExtendedFunction(FunctionType.LEFT)
    leftFunction.addItem(new SelectorLocation(dbColumn.getColumnName))
    leftFunction.addItem(new ValueInt(newLength))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(dbColumn.getColumnName), leftFunction))

    Seq(new SqlCommandImpl(oqlRenderer.render(updateQuery)))
  }
}
