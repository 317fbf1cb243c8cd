/*
 * Pairs a query's data table with aggregate result rows, which are empty by default.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.{DataQueryResult, DataTable}

case class FeedDataQueryResult(result: DataTable, aggregateQueriesResult: Seq[Seq[AnyRef]] = Nil) extends DataQueryResult
