/*
 * Wraps a JDBC connection as a StreamingConnection held at repeatable-read isolation, restoring
 * read committed when closed.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection
import java.sql.Connection

class PostgreSqlStreamingConnection(connection: Connection) extends StreamingConnection(connection) {
  setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)

  override def close(): Unit = {
    // The finally block makes the superclass close run even if resetting the isolation level
    // throws.
    try this.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    finally super.close()
  }
}
