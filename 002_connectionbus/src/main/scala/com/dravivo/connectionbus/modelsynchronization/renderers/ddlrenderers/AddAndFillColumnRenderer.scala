/*
 * Builds the SQL commands that add a column to a table and then fill it for rows that already
 * exist. The mixer's addColumn output comes first, followed by at most one update rendered through
 * its oqlRenderer. Auto-number columns are filled from each row's primary key: the key is masked
 * with a constant bitmask, and an optional offset comes from the column's default value. Other
 * columns get their default value, or no update when there is none.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import org.apache.commons.lang3.math.NumberUtils

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand

trait AddAndFillColumnRenderer { this: DdlRenderer =>

  /**
   * The add commands must come before the update, because the update writes to the new column.
   */
  def addAndFillColumn(column: Column): Seq[SQLCommand] = {
    val updateCommands =
      if (column.isAutoNumber) {
        this.updateCurrentRowsWithAutoNumber(column)
      } else {
        this.updateCurrentRowsWithDefaultValue(column)
      }
    this.addColumn(column) ++ updateCommands
  }

  private def updateCurrentRowsWithAutoNumber(column: Column): Seq[SqlCommandImpl] = {
    val autonumberFromLocation: FromLocation = new FromLocation(column.getTable.getTableName)
    val autonumberSelectorLocation: SelectorLocation = new SelectorLocation(column.getColumnName)
    // Throws if the table's primary key has more or fewer than one column.
    val idColumnName = AddAndFillColumnRenderer.getPrimaryKeyColumn(column.getTable).getColumnName
    val idSelectorLocation: SelectorLocation = new SelectorLocation(idColumnName)

    val objectSequenceNumberExpr = createExpressionToExtractObjectSequenceNumber(idSelectorLocation)

    // A null, non-numeric or "1" default keeps the plain masked number, since "1" would add an
    // offset of zero.
    def isTwoOrHigher(a: String): Boolean = NumberUtils.isNumber(a) && a.toLong > 1

    // Shifts the sequence number so that numbering starts at the given default value
    def createNumberExprWithAddition(value: String): SelectColumnGroup = {
      new SelectColumnGroup()
        .add(objectSequenceNumberExpr)
        .add(new ValueInt(value.toLong - 1)
          .setOperatorType(SelectColumn.OperatorType.ADDITION))
    }

    // Example: a default of "100" adds 99, so a row whose masked key is 1 gets 100.
    val sourceSelectColumn = Option(column.getDefaultValue)
      .filter(isTwoOrHigher)
      .map(createNumberExprWithAddition)
      .getOrElse(objectSequenceNumberExpr)

    val updateTerm = new UpdateTerm(autonumberSelectorLocation, sourceSelectColumn)

    val updateQuery = new UpdateQuery(autonumberFromLocation)
    updateQuery.addUpdateTerm(updateTerm)

    val queryText = this.oqlRenderer.render(updateQuery)
    Seq(new SqlCommandImpl(queryText))
  }

  /**
   * Builds the expression id BITAND the bitmask constant.
   */
  private def createExpressionToExtractObjectSequenceNumber(idSelectorLocation: SelectorLocation) = {
    new SelectColumnGroup()
      .add(idSelectorLocation)
      .add(new ValueInt(ConnectionBusConstants.IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK)
        .setOperatorType(SelectColumn.OperatorType.BITAND))
  }

  private def updateCurrentRowsWithDefaultValue(column: Column): Seq[SqlCommandImpl] = {
    def createUpdateQuery(value: Object): Seq[SqlCommandImpl] = {
      val updateQuery = new UpdateQuery(new FromLocation(column.getTable.getTableName))
      val updateTerm = new UpdateTerm(new SelectorLocation(column.getColumnName),
        ValueUnknown.getInstanceWithValue(value))
      updateQuery.addUpdateTerm(updateTerm)

      val queryText = this.oqlRenderer.render(updateQuery)
      Seq(new SqlCommandImpl(queryText))
    }

    // With no default value this returns an empty Seq, so existing rows keep whatever the add
    // command left.
    this.getDefaultValueAsJavaObject(column).
      map(value => createUpdateQuery(value.asInstanceOf[Object])).
      getOrElse(Seq())
  }
}

object AddAndFillColumnRenderer {
  protected def getPrimaryKeyColumn(table: Table): Column = {
    val columns: java.util.List[Column] = table.getPrimaryKey.getColumns
    // require throws IllegalArgumentException when the key is empty or composite.
    require(columns.size == 1, s"Expected only one primary key column for table ${table.getTableName}.")
    columns.get(0)
  }
}
