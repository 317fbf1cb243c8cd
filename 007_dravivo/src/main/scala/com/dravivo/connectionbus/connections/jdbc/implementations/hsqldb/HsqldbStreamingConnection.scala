/*
 * Runs a streaming JDBC connection at REPEATABLE_READ isolation from construction until close.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import java.sql.Connection

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class HsqldbStreamingConnection(connection: Connection) extends StreamingConnection(connection) {
  setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)

  override def close(): Unit = {
    // Isolation is set back to READ_COMMITTED first; the finally block still closes the parent if
    // that reset throws.
    try this.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    finally super.close()
  }
}
