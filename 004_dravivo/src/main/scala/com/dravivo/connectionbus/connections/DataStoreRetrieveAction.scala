/*
 * Wraps one JDBC select as a Callable so it can be handed to an executor. Calling it runs the
 * store's retrieve with the captured context, query and optional deadline, and returns the
 * resulting table.
 */
package com.dravivo.connectionbus.connections

import java.util.concurrent.Callable

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.ExecutionContext

import scala.concurrent.duration.Deadline

class DataStoreRetrieveAction(executionContext: ExecutionContext, dataStore: JdbcDataStore, selectQuery: SelectQuery, deadline: Option[Deadline]) extends Callable[InternalDataTable] {

  override def call(): InternalDataTable = dataStore.retrieve(executionContext, selectQuery, deadline)

  override def toString(): String = s"[DataStoreRetrieveAction:: Context:${executionContext} SQL: [${selectQuery}]]"
}
