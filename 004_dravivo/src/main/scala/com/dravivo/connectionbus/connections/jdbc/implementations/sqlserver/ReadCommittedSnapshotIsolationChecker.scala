/*
 * Reads and changes the READ_COMMITTED_SNAPSHOT setting of SQL Server databases: one method
 * queries sys.databases for the current catalog, the other builds an ALTER DATABASE command
 * wrapped as an Isolated SqlCommandImpl without running it.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.basis.connectionbus.modelsynchronization.Isolated
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl

import java.sql.Connection
import scala.util.Using

object ReadCommittedSnapshotIsolationChecker {
  private val CheckReadCommittedSnapshotQuery = "SELECT sd.is_read_committed_snapshot_on FROM sys.databases AS sd WHERE name = ?"

  /*
  Checks whether READ COMMITTED SNAPSHOT (RCSI) mode is on for the connection's current database.
   */
  def isReadCommittedSnapshotOn(connection: Connection): Boolean = {
    Using.resource(connection.prepareStatement(CheckReadCommittedSnapshotQuery)) { ps =>
      ps.setString(1, connection.getCatalog)
      Using.resource(ps.executeQuery()) { rs =>
        // A missing row yields false rather than an error, since rs.next() short-circuits the
        // getBoolean call.
        rs.next() && rs.getBoolean(1)
      }
    }
  }

  def getSqlCommand(databaseName: String, mustReadCommittedSnapshotOn: Boolean): SqlCommandImpl = {
    // a closing bracket inside a bracketed identifier is escaped by doubling it
    val escapedDatabaseName = if (databaseName == null) null else databaseName.replace("]", "]]")
    // For the name "a]b" and true this gives "ALTER DATABASE [a]]b] SET READ_COMMITTED_SNAPSHOT ON
    // WITH NO_WAIT".
    val readCommittedSnapshotCommandString = "ALTER DATABASE [" + escapedDatabaseName + "] " + "SET READ_COMMITTED_SNAPSHOT " + (if (mustReadCommittedSnapshotOn) "ON"
                                                                                                                                else "OFF") + " WITH NO_WAIT"

    new SqlCommandImpl(readCommittedSnapshotCommandString, Isolated)
  }
}
