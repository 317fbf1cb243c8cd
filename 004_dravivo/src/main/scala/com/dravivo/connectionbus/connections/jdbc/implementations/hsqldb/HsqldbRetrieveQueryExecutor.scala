/*
 * Sends HSQLDB select queries down one of two paths, chosen by the query's lock type. A query that
 * asks for a lock for update goes to the injected lock-for-update executor. Every other query runs
 * through the inherited retrieve path, using its pre-rendered SQL.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.connectionbus.connections.jdbc.{JdbcDataStore, RetrieveQueryExecutor}
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumns, SelectQuery}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode
import java.sql.{Connection, SQLException}

class HsqldbRetrieveQueryExecutor(
  lockForUpdateExecutor: HsqldbLockForUpdateExecutor, loggerRetrieve: ILogNode, jdbcDataStore: JdbcDataStore,
  executionContext: ExecutionContext
) extends RetrieveQueryExecutor(loggerRetrieve, jdbcDataStore, executionContext) {

  @throws[SQLException]
  override def execRetrieveQuery(
    connection: Connection, selectQuery: SelectQuery, selectQuerySql: QueryStringBuilder, timeout: Int,
    selectColumns: SelectColumns
  ): InternalDataTable =
    if (selectQuery.getLockType().lockForUpdate)
      // The rendered SQL string is dropped here; the lock executor gets the query object itself
      // and builds its own statement from it.
      lockForUpdateExecutor.executeForUpdate(connection, selectQuery, timeout, selectColumns)
    else
      super.execRetrieveQuery(connection, selectQuery, selectQuerySql, timeout, selectColumns)
}
