/*
 * Wraps a JDBC connection for streaming reads. The transaction is read-only from construction
 * until close restores read-write.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import java.sql.Connection

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection

import scala.util.Using

object OracleStreamingConnection {
  val setReadOnlyCommand = "SET TRANSACTION READ ONLY"
  val setReadWriteCommand = "SET TRANSACTION READ WRITE"
}

class OracleStreamingConnection(connection: Connection) extends StreamingConnection(connection) {
  // This runs during construction, before any caller uses the connection.
  executeQuery(OracleStreamingConnection.setReadOnlyCommand)

  private def executeQuery(q: String) =
    Using.resource(connection.createStatement())(s => s.execute(q))

  /**
   * The finally block closes the connection even if restoring read-write fails.
   */
  override def close(): Unit = {
    try executeQuery(OracleStreamingConnection.setReadWriteCommand)
    finally super.close()
  }
}
