/*
 * Extends the inherited inheritance rendering so that, when it copies rows into a super table,
 * each super table column is sent to handleColumn. That method collects auto number columns in a
 * shared map and adds every other column that has a default value to the insert-select as a typed
 * constant. Once the inherited render has finished, one pair of commands is appended for each
 * collected column. The first numbers the rows that are still NULL, and the second moves the
 * sequence's current value up to the column maximum.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.connectionbus.{ConnectionBusConstants, IdentifierPool}
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.shared.util.StringUtils

import java.{util => ju}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** Extends InheritanceRenderer so that auto number columns copied into a super table get fresh sequence values
  * for the rows where they are still empty, after which the sequence is moved up to the new maximum.
  */
class SqlServerInheritanceRenderer(dataStore: JdbcDataStore, ddlRenderer: DdlRenderer, identifierPool: IdentifierPool) extends InheritanceRenderer(dataStore, ddlRenderer, identifierPool) with SqlWriter {

  // used during rendering to remember which columns actually have auto number sequences, format is "tableName.columnName"
  lazy val autoNumbersByTableAndColumnName: mutable.LinkedHashMap[String, Column] = new mutable.LinkedHashMap[String, Column]
  /**
   * Supplies the sequence table and the names of its name and current value columns, which the
   * sequence update in createUpdateCommands uses.
   */
  lazy val mc: MappingConstants = new MappingConstants(getMapper)
  /**
   * This column is never copied as a default value, and it is the first ordering key for
   * ROW_NUMBER, so rows are numbered grouped by subtype.
   */
  lazy val typeColumnName: String = getMapper.getMappedSubMetaObjectNameColumnName

  /**
   * The inherited render runs first because handleColumn fills the map while that rendering
   * happens, so the sequence commands always come after the copy commands.
   */
  override protected def render(commands: ju.List[SQLCommand], tableChangeInfoCollection: ju.Collection[TableChangeInfo]): Unit = {
    super.render(commands, tableChangeInfoCollection)
    // update sequences for inserted columns
    autoNumbersByTableAndColumnName.values.flatMap(createUpdateCommands).foreach(commands.add)
  }

  override protected def copyDefaultValuesAndAddAutoNumbers(superModelTable: Table, selectColumns: SelectColumns, insertTerms: InsertTerms): Unit = {
    for (column <- superModelTable.getColumns.asScala) {
      handleColumn(column, superModelTable, insertTerms, selectColumns)
    }
  }

  override def idOpenChar: String = getDdlRenderer.idOpenChar()
  override def idCloseChar: String = getDdlRenderer.idCloseChar()

  /**
   * Example: if currentDbValueName stands for 100 and three rows have the column NULL, ROW_NUMBER
   * gives 1, 2 and 3, so the rows get 101, 102 and 103 in type-then-id order. The id column name
   * comes from the mapper's database name for ConnectionBusConstants.ID.
   */
  private def createUpdateCommands(column: Column): List[SQLCommand] = {
    val tableName = column.getTable.getTableName
    val columnName = column.getColumnName
    val idColumnName = getMapper.getDatabaseName(ConnectionBusConstants.ID, 1)
    val currentDbValueName = column.getSequence.getCurrentDbValue

    val attributeUpdateQuery =
      sql"""UPDATE target$$
SET target$$.`$columnName = (source$$.sequenceNumber$$ + $currentDbValueName)
FROM `$tableName AS target$$
INNER JOIN (SELECT $idColumnName, ROW_NUMBER() OVER (ORDER BY `$typeColumnName, $idColumnName) AS sequenceNumber$$
    FROM `$tableName
    WHERE `$columnName IS NULL) AS source$$
  ON source$$.$idColumnName = target$$.$idColumnName;"""

    // Builds SELECT MAX(column) FROM table as a subquery, so the sequence's current value becomes
    // the largest number now present.
    val aggregateExpr = new AggregateExpr(AggregateFunction.MAX, new SelectorLocation(columnName))
    val selectQuery = new SelectQuery()
      .addFrom(tableName)
      .addSelectColumns(aggregateExpr)
    val subQuery = new SubQuery(selectQuery)
    // Limits the update to the sequence row whose name matches this column's sequence.
    val whereTerm = new WhereTerm(WhereTermOperatorType.EQUAL, new SelectorLocation(mc.getSequenceName),
      new ValueString(column.getSequence.getName))
    val whereClause = new WhereClause().addItem(whereTerm)
    val updateQuery = new UpdateQuery(mc.getSequence)
      .addTerm(mc.getSequenceCurrentValue, subQuery)
      .setWhereClause(whereClause)
    val sequenceUpdateQuery = getDmlRenderer.render(updateQuery)

    // The attribute update is listed first so the MAX subquery reads the newly assigned numbers.
    List(new SqlCommandImpl(attributeUpdateQuery), new SqlCommandImpl(sequenceUpdateQuery))
  }

  private def handleColumn(column: Column, superModelTable: Table, insertTerms: InsertTerms, selectColumns: SelectColumns): Unit = {
    val columnName: String = column.getColumnName
    // Auto number columns get no default value. The table.column key makes repeated registrations
    // of the same column collapse to one entry.
    if (column.isAutoNumber) {
      autoNumbersByTableAndColumnName.put(s"${superModelTable.getTableName}.$columnName", column)
      return
    }
    // Skips the type column and any column whose default value is null or empty.
    if (columnName == typeColumnName || !StringUtils.isNotEmpty(column.getDefaultValue)) {
      return
    }
    // The insert term and its select column are added together so that their positions stay
    // aligned in the generated INSERT ... SELECT.
    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(columnName)))
    val selectColumn = ValueUnknown.getInstanceWithValue(
      getCastObject(column.getType, column.getDefaultValue))
    selectColumns.addColumns(selectColumn)
  }
}
