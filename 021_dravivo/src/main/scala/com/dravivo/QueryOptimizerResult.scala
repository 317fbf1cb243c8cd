/*
 * Groups a string-keyed multimap of selector locations with the select columns, join clause and
 * where clause in one value.
 */
package com.dravivo

import com.google.common.collect.Multimap
import com.dravivo.connectionbus.retrieve.query.oql.{JoinClause, SelectColumns, SelectorLocation, WhereClause}

case class QueryOptimizerResult(
  selectors: Multimap[String, SelectorLocation],
  columns: SelectColumns,
  joinClause: JoinClause,
  whereClause: WhereClause
)
