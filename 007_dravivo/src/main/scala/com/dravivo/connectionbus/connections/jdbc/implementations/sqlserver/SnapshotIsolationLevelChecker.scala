/*
 * Checks whether snapshot isolation is enabled for the database a JDBC connection currently uses,
 * and builds the ALTER DATABASE command that turns it on.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl

import java.sql.Connection
import scala.util.Using

object SnapshotIsolationLevelChecker {

  private val checkSnapshotIsolationLevelQuery =
    "SELECT sd.snapshot_isolation_state FROM sys.databases AS sd WHERE name = ?"

  def isSnapshotIsolationLevelOn(connection: Connection): Boolean = {
    Using.resource(connection.prepareStatement(checkSnapshotIsolationLevelQuery)) { statement =>
      // The connection's current catalog is the database name matched against sys.databases.
      statement.setString(1, connection.getCatalog)
      Using.resource(statement.executeQuery()) { rs =>
        if (rs.next()) {
          rs.getBoolean(1)
        } else {
          // No matching row, such as for an unknown catalog, counts as off.
          false
        }
      }
    }
  }

  def enablerCommand(databaseName: String): SQLCommand = {
    // Closing brackets are doubled so the name stays inside the bracketed identifier
    val quotedName = if (databaseName == null) databaseName else databaseName.replace("]", "]]")
    new SqlCommandImpl(s"ALTER DATABASE [$quotedName] SET ALLOW_SNAPSHOT_ISOLATION ON")
  }
}
