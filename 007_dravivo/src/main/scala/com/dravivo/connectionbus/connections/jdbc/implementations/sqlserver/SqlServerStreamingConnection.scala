package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql._

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class SqlServerStreamingConnection(connection: Connection) extends StreamingConnection(connection) {
  // SQL Server's snapshot isolation level
  setTransactionIsolation(4096)

  /**
   * The isolation level is reset while the connection is still open, before super.close runs.
   */
  override def close(): Unit = {
    // Reset to read committed before the connection is closed.
    try setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    finally super.close()
  }
}
