/*
 * Extends the generic JDBC retrieve executor so that, when debug logging is on for the query-plan
 * logger, the PostgreSQL plan for the built SQL is fetched and logged before the query itself runs
 * through the superclass. The plan text is labelled through the execution context's query context
 * when one exists, otherwise by a plain prefix.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlRetrieveQueryExecutor.QueryPlan
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.connections.jdbc.{JdbcDataStore, RetrieveQueryExecutor}
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumns, SelectQuery}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode

import java.sql.{Connection, SQLException}

object PostgreSqlRetrieveQueryExecutor {
  private val QueryPlan = "Query Plan"
}

class PostgreSqlRetrieveQueryExecutor(loggerRetrieve: ILogNode,
                                      loggerQueriesPlan: ILogNode,
                                      jdbcDataStore: JdbcDataStore,
                                      executionContext: ExecutionContext
                                     ) extends RetrieveQueryExecutor(loggerRetrieve, jdbcDataStore, executionContext) {

  @throws[SQLException]
  override def execRetrieveQuery(connection: Connection,
                                 selectQuery: SelectQuery,
                                 sqlBuilder: QueryStringBuilder,
                                 timeout: Int,
                                 selectColumns: SelectColumns,
                                ): InternalDataTable = {

    // The isDebugEnabled check keeps the plan lookup from running at all when its output would be
    // discarded.
    if (loggerQueriesPlan.isDebugEnabled()) {
      loggerQueriesPlan.debug(queryPlan(connection, sqlBuilder))
    }

    // The actual retrieval is delegated to the superclass with the same connection and builder
    // that were used for the plan.
    super.execRetrieveQuery(connection, selectQuery, sqlBuilder, timeout, selectColumns)
  }

  private def queryPlan(connection: Connection, sqlBuilder: QueryStringBuilder): String = {
    executionContext.queryContext match {
      case Some(qc) =>
        qc.withQuery(QueryPlan, PostgresqlQueryPlanExecutor.queryPlan(connection, sqlBuilder, loggerQueriesPlan))
      // Without a query context the label is just prepended, e.g. "Query Plan: <plan text>".
      case None     => QueryPlan + ": " + PostgresqlQueryPlanExecutor.queryPlan(connection, sqlBuilder, loggerQueriesPlan)
    }
  }
}
