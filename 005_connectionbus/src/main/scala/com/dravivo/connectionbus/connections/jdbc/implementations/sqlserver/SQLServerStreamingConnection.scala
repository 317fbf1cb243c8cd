/*
 * Wraps a JDBC connection for streaming, setting isolation level 4096 on creation and resetting
 * READ COMMITTED on close.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.{Connection => JDBCConnection}

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class SQLServerStreamingConnection(connection: JDBCConnection) extends StreamingConnection(connection) {
  // SQL Server specific snapshot isolation level
  this.setTransactionIsolation(4096)

  override def close(): Unit = {
    // The finally block runs the parent close even if the reset throws.
    try this.setTransactionIsolation(JDBCConnection.TRANSACTION_READ_COMMITTED)
    finally super.close()
  }
}
