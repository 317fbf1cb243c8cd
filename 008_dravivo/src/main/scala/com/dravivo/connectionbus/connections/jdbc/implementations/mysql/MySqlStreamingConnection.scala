/*
 * Wraps a JDBC connection for streaming and runs it at repeatable-read isolation until it is
 * closed.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.sql.Connection

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class MySqlStreamingConnection(connection: Connection)
  extends StreamingConnection(connection) {

  this.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)

  override def close(): Unit = {
    try {
      // Resets isolation to read committed before closing, and the finally block closes the
      // connection even if this reset throws.
      this.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    } finally {
      super.close()
    }
  }
}
