/*
 * Reads a SQL Server database's compatibility level from sys.databases with a parameterised lookup
 * by name and compares it with a minimum of 140, closing the statement and result set through
 * Using.resource.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.Connection
import scala.util.Using

object CompatibilityLevelChecker {
  val MINIMUM_COMPATIBILITY_LEVEL = 140
  private val checkCompatibilityLevel = "SELECT sd.compatibility_level FROM sys.databases AS sd WHERE name = ?"

  def isCompatibilityLevelSupported(connection: Connection): Boolean =
    // A database with no matching row counts as unsupported.
    getDBCompatibilityLevel(connection, connection.getCatalog).exists(_ >= MINIMUM_COMPATIBILITY_LEVEL)

  def getDBCompatibilityLevel(connection: Connection, dbName: String): Option[Int] =
    Using.resource(connection.prepareStatement(checkCompatibilityLevel)) { statement =>
      statement.setString(1, dbName)
      Using.resource(statement.executeQuery()) { rs =>
        if (rs.next()) {
          Some(rs.getInt(1))
        } else {
          None
        }
      }
    }
}
