/*
 * Bundles a query's result table with nested sequences of aggregate query values.
 */
package com.dravivo.connectionbus.data

import com.dravivo.basis.connectionbus.data.DataQueryResult

final case class InternalDataQueryResult(
	result: InternalDataTable,
	aggregateQueriesResult: Seq[Seq[AnyRef]]) extends DataQueryResult
