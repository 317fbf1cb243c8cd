/*
 * Wraps a JDBC connection so it runs at repeatable-read isolation from construction, and sets it
 * to read-committed before closing.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import org.apache.commons.dbcp2.DelegatingConnection

import java.sql.Connection

class HsqldbRepeatableReadConnection(connection: Connection) extends DelegatingConnection[Connection](connection) {
  setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)

  override def close(): Unit = {
    try {
      // The reset is skipped if the connection is already closed; the finally block still closes
      // it even if the reset throws.
      if (!isClosed) setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
    } finally {
      super.close()
    }
  }
}
