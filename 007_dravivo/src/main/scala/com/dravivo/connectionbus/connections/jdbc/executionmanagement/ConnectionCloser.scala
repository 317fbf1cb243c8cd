/*
 * Holds a transaction context, data store, connection and statement so that code with no access to
 * them can later release all of them through the data store with one call.
 */
package com.dravivo.connectionbus.connections.jdbc.executionmanagement

import java.sql.{Connection, Statement}

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.datastorage.TransactionContext

class ConnectionCloser(tc: Option[TransactionContext], jdbcDataStore: JdbcDataStore, connection: Connection,
                       statement: Statement) {
  def closeConnection(): Unit = {
    jdbcDataStore.closeConnection(tc, connection, statement)
  }
}
