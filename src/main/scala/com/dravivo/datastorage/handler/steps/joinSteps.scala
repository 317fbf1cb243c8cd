package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions.{EqualTo, IsInstanceOf}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved._

/**
 * Expands attributes read over a path of associations (Module.Assoc/Module.Entity/Attribute) into
 * left outer joins through the association tables and the tables of the entities on the path; the
 * attribute is then read from the last table. Joins for a common part of paths are shared.
 */
class LongPathExpander extends Transformer {

  override def transform(select: Select): Select = StepUtils.transformSelects(select)(expand)

  private def expand(select: Select): Select = select.from match {
    case None => select
    case Some(from) =>
      val ownTables = StepUtils.tablesOf(select).toSet
      val longPaths = select.collect {
        case a: ResolvedAttribute if a.resolvedPath.path.nonEmpty && ownTables.contains(a.resolvedPath.origin) => a.resolvedPath
      }.distinct
      if (longPaths.isEmpty) select
      else {
        var used = StepUtils.namesInUse(select)
        var targets = Map.empty[(ResolvedTable, List[ResolvedPath.Step]), ResolvedTable]
        var joinsPerTable = Map.empty[ResolvedTable, List[Join]]

        def alias(base: String): String = {
          val a = StepUtils.freshAlias(base, used)
          used += a
          a
        }

        def targetOf(start: ResolvedTable, path: List[ResolvedPath.Step]): ResolvedTable = path match {
          case Nil => start
          case _ => targets.getOrElse((start, path), {
            val previous = targetOf(start, path.init)
            val association = path.last.association
            val target = ResolvedTable(association.child(), Some(alias(association.child().name)), Some(ResolvedPath(start, path)))
            val joins =
              if (association.hasJoinTable()) {
                val associationTable = AssociationTable(association, Some(alias(association.name)))
                List(
                  Join(JoinType.Left, associationTable, associationTable.nearColumn, StepUtils.idAttr(previous)),
                  Join(JoinType.Left, target, StepUtils.idAttr(target), associationTable.farColumn))
              } else if (!association.isReversed()) {
                // the reference is a column of the table of the owner
                List(Join(JoinType.Left, target, StepUtils.idAttr(target), ResolvedAttribute(association, ResolvedPath(previous))))
              } else {
                List(Join(JoinType.Left, target, ResolvedAttribute(association.reverse(), ResolvedPath(target)), StepUtils.idAttr(previous)))
              }
            joinsPerTable += start -> (joinsPerTable.getOrElse(start, Nil) ::: joins)
            targets += (start, path) -> target
            target
          })
        }

        longPaths.foreach(p => targetOf(p.origin, p.path))
        val newFrom = joinsPerTable.foldLeft(from) { case (f, (table, joins)) => StepUtils.insertJoinsAfter(f, table, joins) }
        val rewritten = select.copy(from = Some(newFrom)).transform {
          case a: ResolvedAttribute if a.resolvedPath.path.nonEmpty && targets.contains((a.resolvedPath.origin, a.resolvedPath.path)) =>
            ResolvedAttribute(a.attributeType, ResolvedPath(targets((a.resolvedPath.origin, a.resolvedPath.path))))
        }
        rewritten
      }
  }
}

/**
 * Simple associations are stored in association tables, not in the table of the entity: an
 * association read as a member of an entity becomes the child column of its association table,
 * joined (left outer) on the parent column.
 */
class AssociationTableJoiner extends Transformer {

  override def transform(select: Select): Select = StepUtils.transformSelects(select)(join)

  private def isAssociationMember(a: ResolvedAttribute): Boolean = a.attributeType match {
    case association: ModelAssociationType => association.hasJoinTable() && a.resolvedPath.path.isEmpty
    case _ => false
  }

  private def join(select: Select): Select = select.from match {
    case None => select
    case Some(from) =>
      val ownTables = StepUtils.tablesOf(select).toSet
      val members = select.collect {
        case a: ResolvedAttribute if isAssociationMember(a) && ownTables.contains(a.table) => a
      }.distinct
      if (members.isEmpty) select
      else {
        var used = StepUtils.namesInUse(select)
        val associationTables: Map[ResolvedAttribute, AssociationTable] = members.map { m =>
          val association = m.attributeType.asInstanceOf[ModelAssociationType]
          val alias = StepUtils.freshAlias(association.name, used)
          used += alias
          m -> AssociationTable(association, Some(alias))
        }.toMap
        val newFrom = members.groupBy(_.table).foldLeft(from) { case (f, (table, ms)) =>
          StepUtils.insertJoinsAfter(f, table, ms.map { m =>
            val at = associationTables(m)
            Join(JoinType.Left, at, at.nearColumn, StepUtils.idAttr(table))
          })
        }
        select.copy(from = Some(newFrom)).transform {
          case a: ResolvedAttribute if associationTables.contains(a) => associationTables(a).farColumn
        }
      }
  }
}

/**
 * Removes joins a query does not need: a left outer join to the table of an entity on its id, where
 * only the id of that table is used, is replaced by the value it is joined on; a left outer join on
 * the id of a table that nothing else uses is dropped.
 */
object JoinOptimizer extends Transformer {

  override def transform(select: Select): Select = StepUtils.transformSelects(select)(optimize)

  private def usesOf(node: TreeNode, table: ResolvedTable): List[TreeNode] = node.collect {
    case a: ResolvedAttribute if a.resolvedPath.origin == table => a
    case i: IsInstanceOf if i.table == table => i
    case s: ResolvedStar if s.resolvedTables.contains(table) => s
  }

  /** The expression the id of the join target is equated to, when the join is on the target's id. */
  private def joinedOnId(join: Join): Option[(ResolvedTable, Expression)] = join match {
    case Join(JoinType.Left, t: ResolvedTable, Some(EqualTo(a: ResolvedAttribute, other))) if a == StepUtils.idAttr(t) && usesOf(other, t).isEmpty => Some((t, other))
    case Join(JoinType.Left, t: ResolvedTable, Some(EqualTo(other, a: ResolvedAttribute))) if a == StepUtils.idAttr(t) && usesOf(other, t).isEmpty => Some((t, other))
    case _ => None
  }

  private def optimize(select: Select): Select = select.from match {
    case None => select
    case Some(from) =>
      val candidate = from.joins.flatMap(j => joinedOnId(j).map(j -> _)).find { case (join, (table, _)) =>
        val rest = select.copy(from = Some(from.copy(joins = from.joins.filterNot(_ eq join))))
        usesOf(rest, table).forall(_ == StepUtils.idAttr(table))
      }
      candidate match {
        case None => select
        case Some((join, (table, replacement))) =>
          val idOfTable = StepUtils.idAttr(table)
          val without = select.copy(from = Some(from.copy(joins = from.joins.filterNot(_ eq join))))
          optimize(without.transform { case a: ResolvedAttribute if a == idOfTable => replacement })
      }
  }
}

/**
 * Each entity of an inheritance hierarchy has its own table holding the attributes it declares. An
 * attribute of a super entity read from the table of a specialization is read from the table of
 * the super entity instead, joined on the id (with the join type of the specialization's table).
 */
class InheritedAttributeResolver extends Transformer {

  override def transform(select: Select): Select = StepUtils.transformSelects(select)(resolve)

  private def joinTypeOf(from: From, table: ResolvedTable): JoinType =
    from.joins.find(_.target == table).map(_.joinType).getOrElse(JoinType.Inner)

  private def resolve(select: Select): Select = select.from match {
    case None => select
    case Some(from) =>
      val generalization = AttributeFromGeneralization(StepUtils.relationsOf(from))
      val needed: List[(ModelEntityType, ResolvedTable)] = select.collect {
        case generalization(attributeType, table) if attributeType.name != Model.IdAttributeName => (attributeType.parent, table)
      }.distinct
      if (needed.isEmpty) select
      else {
        var used = StepUtils.namesInUse(select)
        val superTables: Map[(ModelEntityType, ResolvedTable), ResolvedTable] = needed.map { case key @ (entity, table) =>
          val alias = StepUtils.freshAlias(table.aliasOrName + "_" + entity.name.substring(entity.name.lastIndexOf('.') + 1), used)
          used += alias
          key -> ResolvedTable(entity, Some(alias))
        }.toMap
        val newFrom = needed.groupBy(_._2).foldLeft(from) { case (f, (table, keys)) =>
          StepUtils.insertJoinsAfter(f, table, keys.map(k => JoinSpec(superTables(k), table, joinTypeOf(from, table)).createJoin))
        }
        select.copy(from = Some(newFrom)).transform {
          case generalization(attributeType, table) if superTables.contains((attributeType.parent, table)) =>
            ResolvedAttribute(attributeType, ResolvedPath(superTables((attributeType.parent, table))))
        }
      }
  }
}
