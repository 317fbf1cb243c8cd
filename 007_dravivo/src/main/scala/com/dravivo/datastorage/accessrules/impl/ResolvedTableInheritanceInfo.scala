/*
 * Immutable record pairing two ResolvedTables with an optional EqualTo constraint, passing itself
 * as the TableInheritanceInfo type parameter.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.query.expressions.EqualTo
import com.dravivo.datastorage.query.resolved.ResolvedTable

final case class ResolvedTableInheritanceInfo(
  mainQueryTable: ResolvedTable,
  resolvedTable: ResolvedTable,
  constraint: Option[EqualTo],
  subTypeConstraints: List[ResolvedTableInheritanceInfo]
) extends TableInheritanceInfo[ResolvedTableInheritanceInfo]
