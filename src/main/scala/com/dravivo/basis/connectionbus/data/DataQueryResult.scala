package com.dravivo.basis.connectionbus.data

/**
 * The result of a query: its data table, and one row of values per aggregate query asked for.
 */
trait DataQueryResult {

  def result: DataTable

  def aggregateQueriesResult: Seq[Seq[AnyRef]]
}
