/*
 * Ties a model access rule to a Case expression that subclasses supply and that also serves as the
 * rule's string form.
 */
package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.query.expressions.Case

abstract class ColumnAccessRule(val modelAccessRule: ModelAccessRule) extends AccessRule {
  val ruleCase: Case

  override def toString: String = ruleCase.toString()
}
