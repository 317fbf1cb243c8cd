/*
 * Runs a rendered select query on a JDBC connection and turns the chosen result set into an
 * InternalDataTable. execRetrieveQuery works inside withStatement, which registers the prepared
 * statement with the data store and unregisters it once the body finishes or throws. Within that,
 * the timeout is set, parameters are bound and the statement executed under logging, and later
 * results are skipped to the builder's result-set position before the table is built. Trace
 * logging prints the parameters in groups and the finished table.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.{Connection, PreparedStatement, Timestamp}

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore.{getStringValue, getUtcCalendar, tagFor, withLogging}
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumns, SelectQuery}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode

import scala.jdk.CollectionConverters._

class RetrieveQueryExecutor(loggerRetrieve: ILogNode, jdbcDataStore: JdbcDataStore, executionContext: ExecutionContext) {
  import jdbcDataStore._

  def execRetrieveQuery(
      connection: Connection,
      selectQuery: SelectQuery,
      sqlBuilder: QueryStringBuilder,
      timeout: Int,
      selectColumns: SelectColumns
  ): InternalDataTable = {
    statistics.incrementSelects()
    val sql = sqlBuilder.toString
    withStatement(connection.prepareStatement(sql), sqlBuilder) { statement: PreparedStatement =>
      // A timeout of zero or less sets nothing, so the driver's default stays in effect.
      if (timeout > 0) {
        statement.setQueryTimeout(timeout)
      }
      val tag = tagFor(statement)
      withLogging(loggerRetrieve, tag, sql) {
        applyParameters(tag, sqlBuilder, statement)
        statement.execute()
      }
      (0 until sqlBuilder.getResultSetPosition).foreach(_ => statement.getMoreResults)
      val resultSet = statement.getResultSet
      val dataTable = generateDataTable(
        executionContext.transactionContext(),
        connection,
        resultSet,
        statement,
        selectColumns,
        selectQuery.getName
      )
      // The statement stays open when the table keeps the connection, because in JDBC closing a
      // statement also closes its result set.
      if (!dataTable.mustKeepConnection) {
        statement.close()
      }

      if (loggerRetrieve.isTraceEnabled) {
        loggerRetrieve.trace(
          sqlLog(tag, executionContext, dataTable.toString(!dataStorageConfiguration.prettyPrintSql))
        )
      }

      dataTable
    }
  }

  private def sqlLog(tag: String, executionContext: ExecutionContext, data: String): String = {
    // With a query context, that context formats the tag and data; without one the text is "tag:
    // data".
    executionContext.queryContext() match {
      case Some(queryContext) => queryContext.withQuery(tag, data)
      case None               => s"$tag: $data"
    }
  }

  protected def applyParameters(
      sqlBuilder: QueryStringBuilder,
      statement: PreparedStatement
  ): Unit = {
    applyParameters(tagFor(statement), sqlBuilder, statement)
  }

  private def applyParameters(tag: String, sqlBuilder: QueryStringBuilder, statement: PreparedStatement): Unit = {

    // A null parameter list is treated as empty, and each value is paired with its zero-based
    // index.
    val parameters = Option(sqlBuilder.getParameterValues)
      .map(_.asScala)
      .getOrElse(Nil)
      .map(_.getParameterValue)
      .zipWithIndex

    if (loggerRetrieve.isTraceEnabled()) {
      parameters
        .grouped(dataStorageConfiguration.paramGroupSize)
        .foreach { group =>
          def values = group.map {
            case (value, _) => getStringValue(value)
          }
          // Positions are logged one-based: with a group size of 10, the second group shows
          // "11-20".
          val from = group.head._2 + 1
          val to   = group.last._2 + 1
          loggerRetrieve.trace(s"$tag: Select params $from-$to: ${values.mkString(", ")}")
        }
    }

    parameters
      .foreach {
        // Timestamps and dates are bound through a UTC calendar rather than the JVM default time zone.
        case (parameter: Timestamp, i) =>
          // JDBC parameter positions start at 1, hence i + 1.
          statement.setTimestamp(i + 1, parameter, getUtcCalendar)
        case (parameter: java.util.Date, i) =>
          // A plain java.util.Date is turned into a Timestamp through its epoch milliseconds so
          // that it gets the same UTC binding.
          statement.setTimestamp(i + 1, new Timestamp(parameter.getTime), getUtcCalendar)
        case (parameter, i) =>
          statement.setObject(i + 1, parameter)
      }
  }

  protected def withStatement[A](preparedStatement: PreparedStatement, sqlBuilder: QueryStringBuilder)(
      fn: PreparedStatement => A
  ): A = {
    // The statement is registered before fn runs, and the finally block unregisters it even when
    // fn throws.
    val statementHolder = registerStatement(preparedStatement, sqlBuilder.toString, sqlBuilder.getParameterValues.asScala)
    try {
      fn(preparedStatement)
    } finally {
      unregisterStatement(executionContext, statementHolder)
    }
  }
}
