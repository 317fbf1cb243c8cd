/*
 * Wraps a SAP HANA connection for streaming at repeatable-read isolation, which is reset to read
 * committed on close.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import java.sql.Connection

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

class SapHanaStreamingConnection(connection: Connection) extends StreamingConnection(connection) {

  setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)

  override def close() {
    // The finally block makes the underlying close run even if resetting the isolation level
    // throws.
    try setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    finally super.close()
  }
}

object SapHanaStreamingConnection {
  def apply(connection: Connection): SapHanaStreamingConnection = new SapHanaStreamingConnection(connection)
}
