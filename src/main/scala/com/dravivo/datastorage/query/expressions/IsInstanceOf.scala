package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.query.resolved.ResolvedTable

/**
 * The object read from `table` is an instance of `entityType` (the entity or one of its
 * specializations). It is turned into a check on the object type column by the handling steps.
 */
case class IsInstanceOf(table: ResolvedTable, entityType: ModelEntityType) extends LeafExpression with Predicate {
  override def toString: String = s"${table.aliasOrName} IS INSTANCE OF ${entityType.name}"
}
