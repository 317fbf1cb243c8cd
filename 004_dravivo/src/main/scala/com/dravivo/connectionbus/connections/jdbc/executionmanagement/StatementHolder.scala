/*
 * Tracks one running JDBC statement with its query, id and parameter values, stamping a nanoTime
 * start, so another caller can cancel it.
 */
package com.dravivo.connectionbus.connections.jdbc.executionmanagement

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown

import java.sql.Statement

class StatementHolder(statement: Statement,
                      query: String,
                      id: Long,
                      parameterValues: Iterable[ValueUnknown]) {

  private val startTime: Long = System.nanoTime()

  final def getId: Long = id
  final def getQuery: String = query
  final def getStartTime: Long = startTime

  def cancel(): Unit = {
    try {
      statement.cancel()
    } catch {
      // Any cancel failure is swallowed, so cancel never throws.
      case _: Throwable =>
    }
  }

  def getParameterValues: Iterable[ValueUnknown] = {
    parameterValues
  }
}
