package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.expressions.Case

/**
 * A part of a query that is there because of access rules.
 */
trait AccessRule extends Expression

/**
 * A column telling per row whether the access rule applies: its case gives true when the
 * constraint of the rule holds for the object.
 */
case class ConditionalAccessRule(rule: ModelAccessRule, ruleCase: Case) extends ColumnAccessRule(rule) {
  override def children: Seq[TreeNode] = ruleCase :: Nil

  override def dataType: DataType = ruleCase.dataType
}
