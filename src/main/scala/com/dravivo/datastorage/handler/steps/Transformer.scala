package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.plans.{From, Join, Relation, Select}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedTable}

/**
 * One step of the query handling: rewrites a select (and the queries nested in it).
 */
trait Transformer {
  def transform(select: Select): Select
}

/**
 * Helpers shared by the steps.
 */
private[handler] object StepUtils {

  /** The id attribute of a table. */
  def idAttr(table: ResolvedTable): ResolvedAttribute = ResolvedAttribute(table.entityType.idAttribute, ResolvedPath(table))

  /** The relations of a FROM: its relations followed by the targets of its joins. */
  def relationsOf(from: From): List[Relation] = from.relations ::: from.joins.map(_.target)

  /** The resolved tables defined directly in a select (not in its subqueries). */
  def tablesOf(select: Select): List[ResolvedTable] =
    select.from.toList.flatMap(relationsOf).collect { case t: ResolvedTable => t }

  /** All aliases or names used by the relations of a select. */
  def namesInUse(select: Select): Set[String] =
    select.collect {
      case t: ResolvedTable => t.aliasOrName
      case t: com.dravivo.datastorage.query.plans.Table => t.aliasOrName
      case t: com.dravivo.datastorage.query.associations.AssociationTable => t.aliasOrName
    }.toSet

  /** A new alias based on `base` that is not in `used`. */
  def freshAlias(base: String, used: Set[String]): String = {
    val simple = base.substring(base.lastIndexOf('.') + 1)
    Iterator.from(1).map(i => s"${simple}_$i").find(a => !used.contains(a)).get
  }

  /** The entity and all its super entities, nearest first. */
  def withSuperTypes(entity: ModelEntityType): List[ModelEntityType] =
    entity :: entity.superType.map(withSuperTypes).getOrElse(Nil)

  /** The entity and all entities that specialize it (subTypes gives all levels). */
  def withSubTypes(entity: ModelEntityType): List[ModelEntityType] =
    entity :: entity.subTypes()

  /**
   * Applies f to each select of the tree, outer selects first; f rewrites its own level and the
   * selects nested in its result are rewritten afterwards.
   */
  def transformSelects(select: Select)(f: Select => Select): Select =
    select.transform { case s: Select => f(s) }

  /** Inserts the joins right after the relation or join that defines `table`. */
  def insertJoinsAfter(from: From, table: Relation, joins: List[Join]): From = {
    if (joins.isEmpty) from
    else if (from.relations.contains(table)) from.copy(joins = joins ::: from.joins)
    else {
      val index = from.joins.indexWhere(_.target == table)
      if (index < 0) from.copy(joins = from.joins ::: joins)
      else {
        val (before, after) = from.joins.splitAt(index + 1)
        from.copy(joins = before ::: joins ::: after)
      }
    }
  }

  def isValue(e: Expression): Boolean = e.isInstanceOf[com.dravivo.datastorage.query.expressions.ValueExpr]
}
