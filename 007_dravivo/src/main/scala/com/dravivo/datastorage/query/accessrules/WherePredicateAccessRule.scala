package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions.Predicate

/**
  * Where predicate with an leaf access rule.
  * @param predicate The predicate.
  * @param accessRules The access rules that described why the predicate is there.
  */
case class WherePredicateAccessRule(predicate: Predicate, accessRules: Seq[ModelAccessRule]) extends AccessRule with Predicate {
  /**
    * Returns a Seq of the children of this node.
    * Children should be all the constructor parameters only, which are Trees or Seqs of Trees.
    */
  override def children: Seq[TreeNode] = Seq(predicate)

  /**
   * Each rule prints as Rule(id[, constraintText]) with the brackets as literal text, so id 7 with
   * text "a" gives Rule(7[, a]); several rules are joined by ", ".
   */
  override def toString(): String = q"\n$predicate -- rule(s): ${accessRules.map(r => s"Rule(${r.id}[, ${r.constraintText}]").mkString(", ")}\n"
}

object WherePredicateAccessRule {
  /**
    * Helper constructor which doesn't need the accessrules Seq.
    */
  def apply(predicate: Predicate, accessRule: ModelAccessRule): WherePredicateAccessRule =
    // Wraps the single rule in a one-element Seq and delegates to the case-class constructor.
    WherePredicateAccessRule(predicate, Seq(accessRule))
}
