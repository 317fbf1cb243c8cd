/*
 * Reads and writes string values in a key/value table whose table and column names come from the
 * MappingConstants, rendering each OQL query to SQL through the given renderer. getProperty
 * selects the value stored for one key. setProperty first reads the current value through
 * getProperty and then issues at most one insert, update or delete. Every statement runs on a
 * fresh connection from createConnection, which is closed together with the statement once the
 * result is consumed. Failures come back as a Failure rather than being thrown.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.connectionbus.connections.jdbc.rendering.{IOqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType.EQUAL
import com.dravivo.shared.util.MiscUtils

import java.sql.{Connection, PreparedStatement}
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

class SystemProperties(createConnection: () => Connection, mc: MappingConstants, renderer: IOqlRenderer) {

  // Touch the properties mapping once on construction
  mc.getProperties

  /**
   * Yields Success(None) when no row matches the key, and also when the stored value is SQL NULL,
   * because Option wraps the null that getString returns.
   */
  def getProperty(key: String): Try[Option[String]] = {
    val query = selectQuery(key)

    def retrieveValue(): Option[String] = {
      withStatement(query) { statement =>
        Using.resource(statement.executeQuery()) { rs =>
          // Only the first row is read, so any further rows for the same key are ignored.
          if (rs.next()) Option(rs.getString(1)) else None
        }
      }
    }

    // Exceptions from opening the connection, preparing the statement or reading the rows all
    // become a Failure.
    Try(retrieveValue())
  }

  def setProperty(key: String, value: Option[String]): Try[Unit] = {
    // Picks insert, delete or update depending on the old and new value; None when nothing changes
    def getQuery(oldValue: Option[String]): Option[QueryStringBuilder] = {
      MiscUtils.MatchEx((oldValue, value)).whenMatch {
        case (None, Some(a)) => insertQuery(key, a)
        case (Some(_), None) => deleteQuery(key)
        case (Some(a), Some(b)) if (a != b) => updateQuery(key, b)
      }
    }

    def executeUpdate(a: QueryStringBuilder): Unit = {
      withStatement(a)(_.executeUpdate())
    }

    def tryExecute(query: QueryStringBuilder): Try[Unit] = {
      Try(executeUpdate(query))
    }

    // A failed read short-circuits flatMap, so no write is attempted; the read and the write run
    // on separate connections.
    getProperty(key)
      .flatMap {
        oldValue =>
          val query = getQuery(oldValue)
          // When getQuery yields no query, for example when the old value is Some("a") and the new
          // value is Some("a"), nothing runs and the result is Success.
          query.map(tryExecute).getOrElse(scala.util.Success(()))
      }
  }

  /* Construct a prepared statement and populate the parameters in query into it */
  private def createStatement(connection: Connection, query: QueryStringBuilder): PreparedStatement = {
    val statement = connection.prepareStatement(query.toString)
    // JDBC parameters are 1-based, so the value at list index 0 is bound to placeholder 1. The
    // binding order follows getParameterValues, which has to match the order of the placeholders
    // in the rendered string.
    query.getParameterValues.asScala.zipWithIndex.foreach({
      case (value, index) =>
        statement.setObject(index + 1, value.getParameterValue)
    })
    statement
  }

  private def withStatement[A](query: QueryStringBuilder)(f: PreparedStatement => A): A = {
    // Using.resource closes the statement first and then the connection, even if f throws, so f
    // must consume any ResultSet before it returns.
    Using.resource(createConnection()) { con =>
      Using.resource(createStatement(con, query))(f)
    }
  }

  private def selectQuery(key: String) = {
    val selectQuery = (new SelectQuery)
      .addSelectColumns(new SelectorLocation(mc.getPropertiesValue))
      .addFrom(mc.getProperties)
      .addWhereTerm(new WhereTerm(EQUAL, new SelectorLocation(mc.getPropertiesKey), ValueUnknown.getInstanceWithValue(key)))
    renderer.render(selectQuery)
  }

  private def insertQuery(key: String, value: String) = {
    val insertQuery = new InsertQuery()
      .setLocation(mc.getProperties)
      .addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getPropertiesKey), ValueUnknown.getInstanceWithValue(key)))
      .addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getPropertiesValue), ValueUnknown.getInstanceWithValue(value)))
    renderer.render(insertQuery)
  }

  private def updateQuery(key: String, value: String) = {
    // Only the value column is assigned; the row to change is matched by its key.
    val updateQuery = new UpdateQuery(mc.getProperties)
      .addTerm(mc.getPropertiesValue, ValueUnknown.getInstanceWithValue(value))
      .setWhereClause(new WhereClause(new WhereTerm(EQUAL, new SelectorLocation(mc.getPropertiesKey), ValueUnknown.getInstanceWithValue(key))))
    renderer.render(updateQuery)
  }

  private def deleteQuery(key: String) = {
    val deleteQuery = new DeleteQuery()
      .setLocation(new FromLocation(mc.getProperties))
      .setWhereClause(new WhereClause(new WhereTerm(EQUAL, new SelectorLocation(mc.getPropertiesKey), ValueUnknown.getInstanceWithValue(key))))
    renderer.render(deleteQuery)
  }
}
