/*
 * Adds helpers to JdbcDataStore through implicit classes: resource-scoped connections, statements
 * and result sets, SQL rendering of queries, and access to schema tables and the representation
 * converter. A scalar aggregate runs as follows: aggregateQuery builds a SelectQuery,
 * renderAggregateQuery turns it into SQL, and executeAggregateQuery runs that SQL on a fresh
 * connection and statement and reads one Long. Every wrapper call opens its own connection and
 * closes it before returning, so results must not escape the passed function.
 */
package com.dravivo.connectionbus.modelsynchronization.datacopy

import java.sql.{Connection, PreparedStatement, ResultSet, Statement}

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.{
  RepresentationConverter,
  RepresentationConverterImpl,
  SystemVersionTableUtils
}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{
  Association,
  MappingConstants
}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions._
import com.dravivo.connectionbus.retrieve.query.oql.{
  AggregateExpr,
  InsertQuery,
  SelectQuery,
  SelectorLocation
}

import scala.util.Using

object CopyUtils {
  implicit class DataStoreWithConnectionUtils(dataStore: JdbcDataStore) {

    /**
     * Using.resource closes the connection when f returns or throws.
     */
    def withConnection[A](f: Connection => A): A =
      Using.resource(dataStore.getConnection())(f)

    def withStatement[A](f: Statement => A): A = withConnection { c =>
      Using.resource(c.createStatement())(f)
    }

    /**
     * The result set, statement and connection close in that order after f, so rows can only be
     * read inside f.
     */
    def withSimpleResultSet[A](query: String)(f: ResultSet => A): A = {
      withStatement { st =>
        CopyUtils.withSimpleResultSet(query)(f)(st)
      }
    }

    def withPreparedStatement[A](query: String)(f: PreparedStatement => A): A =
      withConnection { c =>
        Using.resource(c.prepareStatement(query))(f)
      }

    def executeTypeLongScalarQuery(query: String): Long =
      withStatement { st =>
        CopyUtils.executeTypeLongScalarQuery(query)(st)
      }

    // Empty means: no version table, or no rows in the entity identifier table.
    def isCurrentDatabaseEmpty: Boolean = {
      // A def, not a val, so the count query runs only when a version table exists; the || below
      // skips it otherwise.
      def entityIdentifierTableCount: Long = executeAggregateQuery(
        (dataStore
           .entityIdentifierTable
           .getTableName, "*", AggregateFunction.COUNT))

      val containsVersionTable = withConnection(connection =>
        SystemVersionTableUtils.hasVersionTable(
          new MappingConstants(dataStore.getMapper),
          dataStore.getConfigurator,
          connection))
      !containsVersionTable || entityIdentifierTableCount == 0L
    }

    /**
     * Maps a (table, column, function) triple to its Long result, for example (name, "*", COUNT)
     * gives the row count.
     */
    val executeAggregateQuery = dataStore.renderAggregateQuery
      .andThen(executeTypeLongScalarQuery)
  }

  implicit class DataStoreWithRenderUtils(dataStore: JdbcDataStore) {
    def render(query: SelectQuery): String =
      dataStore.getQueryRenderer.render(query).toString
    def render(query: InsertQuery): String =
      dataStore.getQueryRenderer.render(query).toString

    /**
     * tupled lets aggregateQuery take the whole triple as one argument.
     */
    val renderAggregateQuery: ((String,
      String,
      AggregateFunction)) => String = (aggregateQuery _).tupled
      .andThen(render)
  }

  implicit class DataStoreWithSchemaUtils(dataStore: JdbcDataStore) {

    /**
     * Lazy only within one wrapper instance; each implicit conversion makes a new wrapper, so a
     * new table definition is built per use.
     */
    lazy val entityIdentifierTable: Table =
      new SystemEntityIdentifierTableDefinition(
        new MappingConstants(dataStore.getMapper))

    lazy val representationConverter
      : RepresentationConverterImpl =
      new RepresentationConverterImpl(dataStore.getMapper)

    def represent[A](
        convert: RepresentationConverter => A): A =
      convert(representationConverter)

  }

  def withSimpleResultSet[A](
      query: String)(f: ResultSet => A)(implicit statement: Statement): A = {
    Using.resource(statement.executeQuery(query))(f)
  }

  /**
   * Reads only the first column of the first row; no rows gives 0, and under JDBC a SQL NULL also
   * reads as 0.
   */
  def executeTypeLongScalarQuery(query: String)(
      implicit st: Statement): Long = {
    withSimpleResultSet(query) { rs =>
      if (rs.next) rs.getLong(1)
      else 0L
    }
  }

  def aggregateQuery(
      tableName: String,
      columnName: String,
      function: AggregateFunction): SelectQuery = {
    new SelectQuery()
      .addFrom(tableName)
      .addSelectColumns(
        new AggregateExpr(function, new SelectorLocation(columnName)))
  }

  /**
   * Matches only these two exact association names.
   */
  def isSystemAssociation(a: Association): Boolean = {
    "System.owner" == a.associationName || "System.changedBy" == a.associationName
  }

}
