/*
 * Produces SQL Server DDL that changes model DateTime columns that are still typed 'datetime' in
 * the database. commands() takes each mapped table that has DateTime attributes, with its columns
 * of the mapper's DateTime SQL type, and reads the (table, column) pairs typed 'datetime' from
 * INFORMATION_SCHEMA. It keeps only the columns found in both sources. Each table's remaining
 * columns become index drops, column alters and index re-creates. Every call queries the database
 * again.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.basis.connectionbus.modelsynchronization
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.connectionbus.modelsynchronization.analysis.{RepresentationConverterImpl, mapping}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{
  Column => DatabaseColumn,
  Index => DatabaseIndex,
  Table => DatabaseTable,
}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.util.ResultSetConverter
import com.dravivo.datastorage.model.MemberDataType
import scala.jdk.CollectionConverters._
import scala.language.postfixOps
import scala.util.Using

class DateTimeToDateTime2Converter(dataStore: JdbcDataStore, databaseModel: MappingModel) {
  def commands(): Seq[modelsynchronization.SQLCommand] = {
    val renderer: DdlRenderer = dataStore.getConfigurator.getDdlRenderer(dataStore)
    val toCommands = createConverter(renderer)
    val all = allDateTimeInfoFromDataModel(dataStore.getMapper)
    val old = oldDateTimeInfoFromDatabase(dataStore)

    // tupled turns the two-argument converter into one that takes the (table, columns) pair;
    // tables with nothing to change were already removed by filter.
    filter(all, old).flatMap(toCommands.tupled)
  }

  private[sqlserver] def oldDateTimeInfoFromDatabase(dataStore: JdbcDataStore): Set[(String, String)] = {
    // The pairs hold only table and column names without the schema, so tables with the same name
    // in different schemas match the same model table.
    val DateTimeColumnsQuery = "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE DATA_TYPE = 'datetime'"

    // The nested Using.resource calls close the result set, the statement and the connection in
    // that order, even when the query or a row read fails.
    Using.resource(dataStore.getConnection)(con =>
      Using.resource(con.createStatement()) { st =>
        Using.resource(st.executeQuery(DateTimeColumnsQuery)) { rs =>
          ResultSetConverter
            .resultSetToIterator(rs)
            .asIterator
            .map { row =>
              val tableName = row.getString(1)
              val columnName = row.getString(2)
              (tableName, columnName)
            }
            .toSet
        }
      }
    )
  }

  private[sqlserver] def allDateTimeInfoFromDataModel(mapper: Mapper): List[(DatabaseTable, List[DatabaseColumn])] = {
    val representationConverter = new RepresentationConverterImpl(dataStore.getMapper)

    // An entity counts if any one of its attributes has a DateTime type.
    def hasDateTimes(a: mapping.Entity) =
      a.getAttributes.asScala.exists {
        _.getType match {
          case _: MemberDataType.DateTime => true
          case _ => false
        }
      }

    // A column is selected only when its type equals what the mapper renders for DateTime, so
    // DateTime attributes mapped to another type are skipped.
    def getDateTimeColumns(a: DatabaseTable): List[DatabaseColumn] =
      a.getColumns.asScala
        .filter(_.getType == mapper.getSQLColumnType(MemberDataType.DateTime()))
        .toList

    val entitiesWithDateTimes = databaseModel.getEntities.asScala.filter(hasDateTimes).toList
    val tablesWithDateTimes = entitiesWithDateTimes.map(representationConverter.convertToTable)
    tablesWithDateTimes.map(t => (t, getDateTimeColumns(t)))
  }

  private[sqlserver] def filter(
    all: List[(DatabaseTable, List[DatabaseColumn])],
    old: Set[(String, String)]
  ): List[(DatabaseTable, List[DatabaseColumn])] =
    // Example: all = [(Orders, [created, shipped])] and old = {("Orders","created")} gives
    // [(Orders, [created])]. A table whose columns all drop out is removed, and names must match
    // exactly, case included.
    all
      .map { case (table, columns) =>
        (table, columns.filter(column => old contains ((table.getTableName, column.getColumnName))))
      }
      .filter(_._2.nonEmpty)

  private[sqlserver] def createConverter(
    renderer: DdlRenderer
  ): (DatabaseTable, List[DatabaseColumn]) => Seq[SQLCommand] =
    (t, cs) => {
      def indexColumnNames(i: DatabaseIndex): Set[String] = i.getColumns.asScala.map(_.getColumn.getColumnName).toSet

      val columnNames = cs.map(_.getColumnName).toSet
      // An index is chosen if it covers any of the changed columns, so an index on (created, id)
      // is dropped and rebuilt whole.
      val indices = t.getIndices.asScala.filter(i => indexColumnNames(i) intersect columnNames nonEmpty).toList

      def dropIndexCommands: List[SQLCommand] = indices.flatMap(index => renderer.dropIndex(index))

      def alterColumnTypeCommand(c: DatabaseColumn): SQLCommand = toSQLCommand(renderer, c)

      def alterColumnTypeCommands: List[SQLCommand] = cs.map(c => alterColumnTypeCommand(c))

      def createIndexCommands: List[SQLCommand] = indices.flatMap(index => renderer.createIndex(index))

      // Adhering to order is important here: they have to be dropped, modified, then created.
      dropIndexCommands ++ alterColumnTypeCommands ++ createIndexCommands
    }

  private[sqlserver] def toSQLCommand(renderer: DdlRenderer, c: DatabaseColumn): SQLCommand = {
    import renderer.SqlBuilder
    // columnDefinition renders the column from the model, so the new type is whatever the renderer
    // emits for the mapped DateTime column.
    renderer.newSQLCommand(sql"ALTER TABLE `${c.getTable.getTableName} ALTER COLUMN ${renderer.columnDefinition(c)}")
  }
}
