/*
 * Copies every row of a source JDBC table into a destination table. The public copy renders a
 * SELECT of the source columns ordered by primary key. It streams the result with auto-commit off
 * and the configured fetch size, then hands it to a private copy that renders an INSERT over the
 * destination columns. Each row is bound by per-column copiers chosen by the destination column's
 * SQL type, batched, and flushed every 1000 rows and once at the end. SQLExceptions are rethrown
 * with both table names.
 */
package com.dravivo.connectionbus.modelsynchronization.datacopy

import java.sql.{PreparedStatement, ResultSet}
import java.util.TimeZone

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{PrimaryKey, Table}
import com.dravivo.connectionbus.modelsynchronization.datacopy.CopyUtils.{DataStoreWithConnectionUtils, DataStoreWithRenderUtils}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.ExceptionInfo
import com.dravivo.logging.ILogManager

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * srcDataStore is a by-name parameter, so each use below (withConnection, getConfigurator, render)
 * evaluates it again.
 */
class TableCopier(srcDataStore: => JdbcDataStore, dstDataStore: JdbcDataStore, logManager: ILogManager, incrementCurrentCopyIndex: () => Unit) {
  val logger = logManager.getLogNode("ConnectionBus_Validation")
  /**
   * Shared by the TIMESTAMP getter and setter so values are read and written in UTC rather than
   * the JVM default zone.
   */
  val utcCalendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))

  def copy(sourceTable: Table, destinationTable: Table): Unit = {
    val sourceQuery = selectQueryForSource(sourceTable)
    logger.trace(s"Read table query: $sourceQuery")
    try {
      srcDataStore.withConnection(connection => {
        try {
          // Turned off only while the statement streams rows; the finally block restores
          // auto-commit even when copying throws.
          connection.setAutoCommit(false)
          Using.resource(connection.createStatement()) { st =>
            st.setFetchSize(srcDataStore.getConfigurator.getFetchSize)
            CopyUtils.withSimpleResultSet(sourceQuery)(rs => copy(rs, destinationTable))(st)
          }
        } finally {
          connection.setAutoCommit(true)
        }
      })
    } catch {
      case e: java.sql.SQLException =>
        val message = s"Exception occurred during copying data from table ${sourceTable.getTableName} to table ${destinationTable.getTableName}"
        throw ExceptionInfo.createClearException(message, e)
    }
  }

  private def copy(rs: ResultSet, dstTable: Table): Unit = {
    // An empty result set returns before any INSERT is rendered or a prepared statement is opened.
    // Otherwise the cursor is already on the first row, which is why the loop below is do-while.
    if (!rs.next()) {
      return
    }
    val columnCopiers = getColumnCopiers(dstTable)
    val insertQuery = new InsertQuery()
      .setLocation(dstTable.getTableName)
    val columns = dstTable.getColumns.asScala.map(column => column.getColumnName)
    columns.foreach(insertQuery.addTerm)
    val insertQuery1 = dstDataStore.render(insertQuery)
    logger.trace(s"Insert query: $insertQuery1")
    dstDataStore.withPreparedStatement(insertQuery1)(statement => {
      var count: Long = 0
      do {
        columnCopiers.foreach(_.apply(rs, statement))
        statement.addBatch()
        count = count + 1
        // With 2500 rows, batches run at 1000 and 2000, and the final executeBatch sends the last
        // 500.
        if (count % TableCopier.BatchSize == 0) statement.executeBatch
        // Called once per row added to the batch, not per executed batch.
        incrementCurrentCopyIndex.apply();
      } while (rs.next())

      statement.executeBatch
    })
  }

  case class DbColumn(dbIndex: Int, sqlType: Int)

  private def columnCopier[A](getValue: Int => A)
                     (setValue: (Int, A) => Unit)
                     (implicit resultSet: ResultSet, statement: PreparedStatement, dbColumn: DbColumn): Unit = {
    val result = getValue(dbColumn.dbIndex)
    // Checked after the getter because primitive getters return 0 or false for SQL NULL.
    // LONGVARBINARY nulls are set with setNull and their type; all other types pass a null object.
    if (resultSet.wasNull) {
      logger.trace(s"Setting column ${dbColumn.dbIndex} of type ${dbColumn.sqlType} to null")
      if (dbColumn.sqlType == java.sql.Types.LONGVARBINARY) {
        statement.setNull(dbColumn.dbIndex, dbColumn.sqlType)
      } else {
        statement.setObject(dbColumn.dbIndex, None.orNull)
      }
    } else {
      logger.trace(s"Setting column ${dbColumn.dbIndex} of type ${dbColumn.sqlType} to $result")
      setValue.apply(dbColumn.dbIndex, result)
    }
  }

  type Copier = (ResultSet, PreparedStatement) => Unit

  private[datacopy] def getColumnCopiers(table: Table): Iterable[Copier] = {
    // JDBC column indices are 1-based
    def dbColumns(table: Table): Iterable[DbColumn] = {
      // Position i becomes index i + 1, used both to read the result set and to bind the insert.
      // So the destination's column order must match the source SELECT's, e.g. the third column
      // reads and writes index 3.
      table.getColumns.asScala
        .zipWithIndex
        .map(columnWithIndex => DbColumn(columnWithIndex._2 + 1, columnWithIndex._1.getType))
    }

    def toCopier(dbColumn: DbColumn): Copier = {
      (rs: ResultSet, st: PreparedStatement) => {
        implicit val resultSet: ResultSet = rs
        implicit val statement: PreparedStatement = st
        implicit val column: DbColumn = dbColumn

        // A type not listed here raises a MatchError when the first row is copied.
        dbColumn.sqlType match {
          case java.sql.Types.BIGINT => columnCopier(rs.getLong)(st.setLong)
          case java.sql.Types.INTEGER => columnCopier(rs.getInt)(st.setInt)
          case java.sql.Types.SMALLINT => columnCopier(rs.getShort)(st.setShort)
          case java.sql.Types.DECIMAL => columnCopier(rs.getBigDecimal)(st.setBigDecimal)
          case java.sql.Types.DOUBLE => columnCopier(rs.getDouble)(st.setDouble)
          case java.sql.Types.BOOLEAN => columnCopier(rs.getBoolean)(st.setBoolean)
          case java.sql.Types.TIMESTAMP => columnCopier(rs.getTimestamp(_, utcCalendar))(st.setTimestamp(_, _, utcCalendar))
          case java.sql.Types.NVARCHAR => columnCopier(rs.getString)(st.setString)
          case java.sql.Types.LONGVARBINARY => columnCopier(rs.getBytes)(st.setBytes)
        }
      }
    }

    dbColumns(table).map(toCopier)
  }

  private def selectQueryForSource(table: Table): String = {
    val orderByTerms = new OrderByTerms
    // Ordering by the primary key columns gives a deterministic row order for the streamed copy.
    selectColumns(table.getPrimaryKey).foreach(orderByTerms.addTerm)

    val selectQuery = new SelectQuery()
      .addSelectColumns(selectColumns(table).toArray: _*)
      .addFrom(table.getTableName)
      .setOrderByTerms(orderByTerms)

    srcDataStore.render(selectQuery)
  }

  private def selectColumns(columns: Seq[com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column]): Seq[SelectorLocation] =
    columns
      .map(column => column.getColumnName)
      .map(columnName => new SelectorLocation(columnName))

  private def selectColumns(primaryKey: PrimaryKey): Seq[SelectorLocation] =
    selectColumns(primaryKey.getColumns.asScala.toSeq)

  private def selectColumns(table: Table): Seq[SelectorLocation] =
    selectColumns(table.getColumns.asScala.toList)
}

object TableCopier {

  /**
   * Rows added per executeBatch call during the copy loop.
   */
  val BatchSize = 1000

}
