package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.ConnectionBusConstants._
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{TableChangeInfo, databaserepresentation}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.shared.util.StringUtils
import java.{util => ju}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
  * Inheritance renderer for MySQL that also fills auto number columns
  * and updates their sequences when a super table is filled.
  */
class MySqlInheritanceRenderer(dataStore : JdbcDataStore, ddlRenderer : DdlRenderer, identifierPool: IdentifierPool)
  extends InheritanceRenderer(dataStore, ddlRenderer, identifierPool) with SqlWriter {

  /**
    * Populated when filling a super table with values from the database schema.
    * It stores 'table.column' as key and the column as value.
    */
  lazy val autoNumbersByTableAndColumnName: mutable.LinkedHashMap[String, Column] = mutable.LinkedHashMap()

  lazy val mc: MappingConstants = new MappingConstants(getMapper)
  lazy val typeColumnName: String = getMapper.getMappedSubMetaObjectNameColumnName

  /**
    * @inheritdoc
    * Override to add alterations to the sequences of the auto numbers.
    */
  override protected def render(commands: ju.List[SQLCommand], tableChangeInfoCollection: ju.Collection[TableChangeInfo]): Unit = {
    // The parent's commands come first, so the auto number and sequence updates added below run
    // after the super table has been filled.
    super.render(commands, tableChangeInfoCollection)

    // Each entry yields two commands. The map keeps insertion order, and a repeated table.column
    // key overwrites the earlier entry, so each column is updated once.
    autoNumbersByTableAndColumnName.values
      .flatMap(createUpdateCommands)
      .foreach(commands.add)
  }

  /**
    * @inheritdoc
    * Override needed to add handling of [[Column#isAutoNumber]].
    *
    * @param superModelTable the table from the current database schema
    */
  override protected def copyDefaultValuesAndAddAutoNumbers(superModelTable : databaserepresentation.Table, selectColumns : SelectColumns, insertTerms : InsertTerms): Unit = {
    superModelTable.getColumns.asScala.foreach(column => {
      val columnName = column.getColumnName

      // Auto number columns get no insert term. They stay NULL until the update from
      // createUpdateCommands numbers them.
      if (column.isAutoNumber) {
        autoNumbersByTableAndColumnName
          .put(superModelTable.getTableName + "." + columnName, column)
      } else if (columnName != this.typeColumnName && StringUtils.isNotEmpty(column.getDefaultValue)) {
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(columnName)))
        // The default value is cast to the column's type before being selected as a constant.
        val selectColumn = ValueUnknown.getInstanceWithValue(this.getCastObject(column.getType, column.getDefaultValue))
        selectColumns.addColumns(selectColumn)
      }
    })
  }

  /**
    * @inheritdoc
    * Delegates to the [[DdlRenderer]].
    */
  override def idOpenChar: String =
    getDdlRenderer.idOpenChar

  /**
    * @inheritdoc
    * Delegates to the [[DdlRenderer]].
    */
  override def idCloseChar: String =
    getDdlRenderer.idCloseChar

  /**
    * Only needed when using autoNumbers which are populated
    * through values from inheritance.
    *
    * @param column the column to create the sql commands for.
    * @return the sequence of SQL commands as a list.
    */
  private def createUpdateCommands(column: Column): List[SQLCommand] = {
    val tableName = column.getTable.getTableName
    val columnName = column.getColumnName
    val idColumnName =  getMapper.getDatabaseName(ID, 1)
    val currentDbValueName = column.getSequence.getCurrentDbValue

    val attributeUpdateQuery =
      // Numbers only rows whose column is NULL, in id order, starting after the sequence's current
      // value. For example, with a current value of 5 and three NULL rows, the rows get 6, 7 and
      // 8.
      sql"""SET @ROW_NUMBER := $currentDbValueName; UPDATE `$tableName AS target$$
INNER JOIN (SELECT $idColumnName, @ROW_NUMBER := @ROW_NUMBER + 1 AS sequenceNumber$$
    FROM `$tableName
    WHERE `$columnName IS NULL
    ORDER BY $idColumnName) AS source$$
  ON source$$.$idColumnName = target$$.$idColumnName
SET target$$.`$columnName = source$$.sequenceNumber$$;"""
    // Sets the sequence's current value to the column's maximum, so later numbers follow the ones
    // just assigned.
    val aggregateExpr = new AggregateExpr(AggregateFunction.MAX, new SelectorLocation(columnName))
    val selectQuery = new SelectQuery().addFrom(tableName).addSelectColumns(aggregateExpr)
    val subQuery = new SubQuery(selectQuery)
    val whereTerm = new WhereTerm(WhereTermOperatorType.EQUAL, new SelectorLocation(mc.getSequenceName), new ValueString(column.getSequence.getName))
    val whereClause = new WhereClause().addItem(whereTerm)
    val updateQuery = new UpdateQuery(mc.getSequence).addTerm(mc.getSequenceCurrentValue, subQuery).setWhereClause(whereClause)

    val sequenceUpdateQuery: QueryStringBuilder = this.getDmlRenderer.render(updateQuery)

    // The row update must stay before the sequence update, or the maximum would miss the new
    // numbers.
    List(new SqlCommandImpl(attributeUpdateQuery),
      new SqlCommandImpl(sequenceUpdateQuery))
  }
}
