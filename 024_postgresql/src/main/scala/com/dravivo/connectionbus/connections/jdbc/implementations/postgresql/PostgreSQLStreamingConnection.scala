/*
 * Wraps a JDBC connection for streaming, raising isolation to repeatable read on construction and
 * lowering it to read committed on close.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import java.sql.{Connection => SQLConnection}

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class PostgreSQLStreamingConnection(connection: SQLConnection) extends StreamingConnection(connection) {
  setTransactionIsolation(SQLConnection.TRANSACTION_REPEATABLE_READ)

  // Restore read committed isolation before handing the connection back
  override def close() = {
    try {
      setTransactionIsolation(SQLConnection.TRANSACTION_READ_COMMITTED)
    } finally {
      // Sits in finally so the parent close still runs if the isolation reset throws.
      super.close()
    }
  }
}
