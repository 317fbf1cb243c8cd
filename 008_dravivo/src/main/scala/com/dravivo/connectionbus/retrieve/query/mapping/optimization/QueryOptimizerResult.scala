/*
 * Case class that carries four values together: a multi-value map from string keys to selector
 * locations, plus the select columns, the join clause and the where clause.
 */
package com.dravivo.connectionbus.retrieve.query.mapping.optimization

import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.MultiValueMap

case class QueryOptimizerResult(
                                 idReferences: MultiValueMap[String, SelectorLocation],
                                 selectColumns: SelectColumns,
                                 joinClause: JoinClause,
                                 whereClause: WhereClause)
