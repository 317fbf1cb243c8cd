/*
 * Generates the MySQL commands that fill auto-number columns and advance their sequences when
 * inheritance tables are synchronized. The copy step records each auto-number column of a
 * super-model table in a shared map, keyed by table and column name. For other columns that have a
 * default value, it adds the value to the insert. Render first lets the base renderer emit its
 * commands. It then appends, for each recorded column, a numbering update followed by a sequence
 * update, so those commands cover only columns recorded before it runs.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.util

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.languages.expressions.AggregateFunction
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._
import scala.collection.mutable

class MySQLInheritanceRenderer(dataStore: JDBCDataStore, ddlRenderer: DDLRenderer) extends InheritanceRenderer(dataStore, ddlRenderer) with SqlWriter {

  /**
   * Keyed "table.column", so recording the same column twice keeps one entry and one pair of
   * commands; insertion order fixes the order of the emitted pairs.
   */
  lazy val autoNumbersByTableAndColumnName: mutable.LinkedHashMap[String, Column] = mutable.LinkedHashMap()

  lazy val context: IContext = dataStore.getComponent.createSystemContext
  lazy val mc = new MappingConstants(getMapper)

  lazy val typeColumnName = getMapper.getMappedSubMetaObjectNameColumnName

  override protected def render(commands: util.List[SQLCommand], tableChangeInfoCollection: util.Collection[TableChangeInfo]): Unit = {
    // The base commands go first, so the numbering updates run after them in the command list.
    super.render(commands, tableChangeInfoCollection)

    // Returns two commands whose order matters: the sequence update reads MAX of the column, so it
    // must follow the update that numbers the rows.
    def createUpdateCommands(column: Column) = {
      val tableName =  column.getTable.getTableName
      val columnName = column.getColumnName
      val idColumnName = getMapper.getDatabaseName(ConnectionBusConstants.ID, 1)
      // Offset for the new numbers: with a current value of 10 and three NULL rows, the rows
      // ordered by type column then id receive 11, 12 and 13.
      val currentDbValueName = column.getSequence.getCurrentDbValue

      // Construct the update query for the attribute table.
      val attributeUpdateQuery = sql"""UPDATE `$tableName AS target$$
INNER JOIN (SELECT $idColumnName, @ROW_NUMBER := @ROW_NUMBER + 1 AS sequenceNumber$$
    FROM `$tableName, (SELECT @ROW_NUMBER := 0) AS ROW_NUMBER_TABLE
    WHERE `$columnName IS NULL
    ORDER BY `$typeColumnName, $idColumnName) AS source$$
  ON source$$.$idColumnName = target$$.$idColumnName
SET target$$.`$columnName = (source$$.sequenceNumber$$ + $currentDbValueName);"""

      // Construct the update query for the sequence table.
      val aggregateExpr = new AggregateExpr(AggregateFunction.MAX, new SelectorLocation(columnName))
      // Selects MAX of the auto-number column over the whole table, so the sequence ends at the
      // highest value present, 13 in the example above.
      val selectQuery = new SelectQuery().addFrom(tableName).addSelectColumns(aggregateExpr)
      val subQuery = new SubQuery(selectQuery)

      // Limits the update to the sequence row whose name column equals this column's sequence
      // name.
      val whereTerm = new WhereTerm(WhereTermOperatorType.EQUAL, new SelectorLocation(mc.getSequenceName), new ValueString(column.getSequence.getName))
      val whereClause = new WhereClause().addItem(whereTerm)

      val updateQuery = new UpdateQuery(mc.getSequence).addTerm(mc.getSequenceCurrentValue, subQuery).setWhereClause(whereClause)
      val sequenceUpdateQuery: QueryStringBuilder = getDmlRenderer.render(context, updateQuery)

      new SQLCommandImpl(attributeUpdateQuery) :: new SQLCommandImpl(sequenceUpdateQuery) :: Nil
    }

    // Two commands per recorded column, added in the map's insertion order.
    autoNumbersByTableAndColumnName.values.flatMap(createUpdateCommands).foreach(commands.add)
  }

  /**
   * Fills the shared auto-number map as a side effect, which render reads later.
   */
  override protected def copyDefaultValuesAndAddAutoNumbers(superModelTable: Table, selectColumns: SelectColumns, insertTerms: InsertTerms): Unit = {
    def handleColumn(column: Column): Unit = {
      val columnName = column.getColumnName
      // Auto-number columns get no insert value here; render numbers them afterwards.
      if (column.isAutoNumber) {
        autoNumbersByTableAndColumnName.put(s"${superModelTable.getTableName}.$columnName", column)
      } else if (!(columnName == typeColumnName || StringUtils.isEmpty(column.getDefaultValue))) {
        // The target column and its literal are added as a matching pair, so insert terms and
        // select columns stay aligned by position.
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(columnName)))
        val selectColumn = ValueUnknown.getInstanceWithValue(getCastObject(column.getType, column.getDefaultValue))
        selectColumns.addColumns(selectColumn)
      }
    }

    superModelTable.getColumns.asScala.foreach(handleColumn)
  }

  /**
   * Both quote accessors delegate to the DDL renderer.
   */
  def getIdentifierOpeningQuote: String = getDDLRenderer.getIdentifierOpeningQuote
  def getIdentifierClosingQuote: String = getDDLRenderer.getIdentifierClosingQuote

}
