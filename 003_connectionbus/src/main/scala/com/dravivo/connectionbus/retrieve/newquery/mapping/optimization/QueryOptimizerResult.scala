/*
 * Holds an optimizer's output: a Guava multimap from string keys to selector locations, plus the
 * select, join and where clauses.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping.optimization

import com.google.common.collect.Multimap
import com.dravivo.connectionbus.retrieve.query.oql._

case class QueryOptimizerResult(
  idReferences: Multimap[String, SelectorLocation],
  selectColumns: SelectColumns,
  joinClause: JoinClause,
  whereClause: WhereClause)
