/*
 * Wraps a JDBC connection so it starts read-only with auto-commit off, and restores read-write
 * auto-commit before closing, closing even if that reset fails.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.Connection

import org.apache.commons.dbcp2.DelegatingConnection

/**
  * Connection wrapper to provide default streaming settings
  */
class StreamingConnection(connection: Connection) extends DelegatingConnection[Connection](connection) {
  override def close(): Unit = {
    try {
      setReadOnly(false)
      setAutoCommit(true)
    } finally super.close()
  }

  setAutoCommit(false)
  setReadOnly(true)
}
