package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedTable}

/** Joins a superentity table to a subentity table on their id attributes. */
private case class JoinSpec(superTable: ResolvedTable, subTable: ResolvedTable, joinType: JoinType) {
  def createJoin = {
    def idAttr(table: ResolvedTable) = ResolvedAttribute(table.entityType.idAttribute, ResolvedPath(table))
    Join(joinType, superTable, idAttr(superTable), idAttr(subTable))
  }
}

/**
 * Given a 'context', returns the nearest join condition type.
 */
private object JoinCondition {
  def unapply(context: List[TreeNode]): Option[JoinType] = {
    // The first Join wins, so context must run nearest first; no Join gives None.
    context.collectFirst {
      case join: Join => join.joinType
    }
  }
}

/**
 * This class can be created for a SELECT node, giving the step of resolving attributes
 * that are located in a superentity of one of the TABLEs.
 */
private case class AttributeFromGeneralization(definedRelations: List[Relation]) {
  def unapply(attr: ResolvedAttribute): Option[(ModelMemberType, ResolvedTable)] = {
    attr match {
      // Only attributes read directly from a table, with no path steps, can match.
      case ResolvedAttribute(attributeType, ResolvedPath(table, Nil))
          // An attribute whose parent differs from the table's entity lives in a superentity
          // table; tables not defined in this select are left alone.
          if table.entityType != attributeType.parent && inThisSelect(table) =>
        Some((attributeType, table))
      case _ =>
        None
    }
  }
  private def inThisSelect(subTable: ResolvedTable) = definedRelations.contains(subTable)
}
