/*
 * Runs SQL through connections taken from dataStore. Each call opens its own connection, statement
 * and result set, and Using.resource closes them before returning. Queries keep only the first
 * column of the first row, and both the query and metadata paths rethrow SQLException as
 * ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore

import scala.util.Using

trait QueryExecutor {
  protected def dataStore: JdbcDataStore

  def getConnection() = dataStore.getConnection

  /**
   * Gives null when the query returns no row or a SQL NULL; the A >: Null bound is what lets
   * orNull apply.
   */
  def executeQuery[A >: Null](query: String): A =
    executeQueryOption[A](query).orNull

  def executeQueryOption[A](query: String): Option[A] = {
    Using.resource(dataStore.getConnection) { connection =>
      Using.resource(connection.createStatement) { statement =>
        try {
          Using.resource(statement.executeQuery(query)) { rs =>
            def firstObject: Option[A] =
              // Only the first row is read, and an empty result gives None.
              if (rs.next)
                Option(rs.getObject(1).asInstanceOf[A])
              else
                None

            firstObject
          }
        } catch {
          case e: java.sql.SQLException =>
            throw new ConnectionBusRuntimeException(s"Failed to execute query: $query", e)
        }
      }
    }
  }

  def execute[A](executor: Executor[A]): A =
    execute((dbmd, store) => executor.execute(dbmd, store))

  def execute[A](executor: (java.sql.DatabaseMetaData, JdbcDataStore) => A): A =
    Using.resource(dataStore.getConnection) { connection =>
      try {
        executor(connection.getMetaData, dataStore)
      } catch {
        case e: java.sql.SQLException =>
          throw new ConnectionBusRuntimeException("Failed to get connection for schema information.", e)
      }
    }
}
