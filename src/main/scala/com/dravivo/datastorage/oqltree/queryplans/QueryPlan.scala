package com.dravivo.datastorage.oqltree.queryplans

import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.oqltree.trees.TreeNode

/** A node of the query tree that is not an expression: a query or a part of one. */
trait QueryPlan extends TreeNode

/** A rule that leaves the plan as it is. */
object NoOpRule extends Rule[QueryPlan] {
  override def apply(plan: QueryPlan): QueryPlan = plan
}
