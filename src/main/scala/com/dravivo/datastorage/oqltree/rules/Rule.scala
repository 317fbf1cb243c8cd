package com.dravivo.datastorage.oqltree.rules

import com.dravivo.datastorage.oqltree.trees.TreeNode

/** One rewriting step of a tree. */
abstract class Rule[T <: TreeNode] {

  def apply(plan: T): T
}

/** Applies its rules, in order, to a tree. */
abstract class RuleExecutor[T <: TreeNode] {

  protected def rules: Seq[Rule[T]]

  def execute(plan: T): T = rules.foldLeft(plan)((current, rule) => rule(current))
}
