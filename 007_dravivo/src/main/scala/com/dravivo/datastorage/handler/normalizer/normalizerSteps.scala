package com.dravivo.datastorage.handler.normalizer

import java.util.Locale

import com.dravivo.datastorage.handler.normalizer.SelectNormalizer.aliasAttrRegEx
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.{In => ContextIn}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions._

/**
  * Inside an IN subquery, removes left joins whose joined table is not referenced anywhere
  * in the select except in the join condition itself
  */
class LeftJoinToUnusedTableInSubqueryRemover extends Rule[QueryPlan] {

  import com.dravivo.datastorage.query.plans._

  private object InSubqueryContext {
    def unapply(arg: List[TreeNode]): Boolean = arg match {
      // Matches only when the first two context entries are a SubqueryExpr followed by an
      // InSubquery, so subqueries in other positions are left alone.
      case (_: SubqueryExpr) :: (_: InSubquery) :: _ => true
      case _ => false
    }

  }

  private def canBeRemoved(select: Select)(join: Join): Boolean = {
    join match {
      // Only left joins to a plain table are removed, and only when the condition is an equality
      // whose left attribute belongs to that joined table.
      case Join(JoinType.Left, table: Table, Some(EqualTo(left: Attr, _))) =>
        left.name match {
          case aliasAttrRegEx(leftTable, _) if leftTable == table.aliasOrName =>
            select.collectFirst {
              case n: Attr if (n.name match {
                // Reference identity excludes only the attribute inside this join's own condition.
                // Any other attribute with the same table prefix, including an equal copy
                // elsewhere, counts as a use and keeps the join.
                case aliasAttrRegEx(usedTable, _) => !(n eq left) && usedTable == leftTable
                case _ => false
              }) => ()
            }.isEmpty
          case _ => false
        }
      case _ => false
    }
  }

  override def apply(plan: QueryPlan): QueryPlan = {
    plan.transform() withContext {
      case ContextIn(select@Select.WithFrom(From(relations, joins)), InSubqueryContext()) =>
        val updatedJoins = joins filterNot canBeRemoved(select)
        select from From(relations, updatedJoins)
    }
  }
}

/**
  * Rewrites `select aliasA.x from TableA aliasA ... join TableB b on b.x = aliasA.x` into
  * `select b.x from TableB b ... join TableA aliasA on aliasA.x = b.x` when the join is one of the leading
  * inner joins and `TableB` sorts alphabetically before `TableA`
  */
class SelectFromWithJoinOrderNormalizer extends Rule[QueryPlan] {

  import com.dravivo.datastorage.query.plans._

  case class Match(join: Join, table: Table, attr: Attr)

  override def apply(plan: QueryPlan): QueryPlan = {

    plan.transform() {
      case select@Select.Projections.WithFrom(List(selectAttr), From(List(fromTable: Table), joins)) =>
        // Only the leading run of inner joins can be swapped into the from position.
        val matchingJoins: List[Match] = joins.takeWhile(_.joinType == JoinType.Inner).flatMap(joinMatches(_, selectAttr))
        if (matchingJoins.nonEmpty) {
          val firstMatch: Match = matchingJoins.minBy(_.table.name)
          val joinTable = firstMatch.table
          // Strict comparison leaves equal names unchanged, so applying the rule again does not
          // swap the tables back.
          if (joinTable.name < fromTable.name) {
            val joinAttr = firstMatch.attr
            val newJoin = Join(JoinType.Inner, fromTable, EqualTo(selectAttr, joinAttr))
            // Reference identity replaces only the matched join object, even if an equal join
            // appears elsewhere.
            val newJoins = joins.map(j => if (j eq firstMatch.join) newJoin else j)
            select.copy(projections = List(joinAttr), from = Some(From(List(joinTable), newJoins)))
          } else {
            select
          }
        } else {
          select
        }
    }
  }

  private def joinMatches(join: Join, selectAttr: Expression): Option[Match] = join match {
    case Join(JoinType.Inner, table: Table, Some(EqualTo(left: Attr, right))) => left.name match {
      case aliasAttrRegEx(leftTableName, _) if leftTableName == table.aliasOrName && right == selectAttr =>
        Some(Match(join, table, left))
      case _ => None
    }
    case _ => None
  }

}

class JoinOrderNormalizer extends Rule[QueryPlan] {

  import com.dravivo.datastorage.query.plans._

  override def apply(plan: QueryPlan): QueryPlan = {

    plan.transform() {
      case From(relations, joins) =>
        From(relations, reorderJoins(relations.collect { case t: Table => t }, joins))
    }
  }

  private def findCandidates(tables: List[Table], joins: List[Join]): List[(Join, Table)] = {
    def isReorderable(join: Join): Boolean =
      join.joinType == JoinType.Inner || join.joinType == JoinType.Left

    /**
      * When using ANSI Join syntax we can't refer to relations that are not joined yet.
      * For example:
      * {{{
      *   select ...
      *   from Table1 t1
      *   inner join Table2 t2 on t2.a = t3.a
      *   inner join Table3 t3 on t3.b = t1.b
      * }}}
      * can't be rewritten to:
      * {{{
      *   select ...
      *   from Table1 t1
      *   inner join Table3 t3 on t3.b = t1.b
      *   inner join Table2 t2 on t2.a = t3.a
      * }}}
      *
      * This function checks if this candidate conversion would lead to such a situation
      */
    def appliesToTables(table: Table, condition: Predicate) = {
      // The candidate's own table counts as already joined, along with every table placed before
      // it.
      val allTableNames = (table :: tables) map (_.aliasOrName)

      condition forall {
        case attr: Attr => attr.name match {
          case aliasAttrRegEx(attrTable, _) => allTableNames contains attrTable
          case _ => true
        }
        case _ => true
      }
    }

    def candidate(join: Join): Option[(Join, Table)] = {
      join match {
        case Join(_, table: Table, Some(condition)) if appliesToTables(table, condition) => Some((join, table))
        case _ => None
      }
    }

    // Only the leading run of inner and left joins is considered. Everything after the first other
    // join type stays in its original order.
    joins takeWhile isReorderable flatMap candidate
  }

  private def reorderJoins(tables: List[Table],
                           joins: List[Join]): List[Join] = {

    val candidates: List[(Join, Table)] = findCandidates(tables, joins)

    if(candidates.nonEmpty) {
      // Greedy ordering picks the alphabetically smallest candidate table, then recurses with it
      // in scope. For example, from T1 with joins C on C.x = T1.x and B on B.y = C.y, B is not a
      // candidate until C is placed, so the result is C then B.
      val (join, table) = candidates minBy(_._2.name)

      val moreTables = table :: tables
      val remainingJoins = joins filterNot {
        // make sure we remove the right join in case of duplicate Join objects
        case j if j eq join => true
        case _ => false
      }
      join :: reorderJoins(moreTables, remainingJoins)
    }
    else if(joins.nonEmpty) {
      // With no candidate, the head join keeps its position and its table is not added to scope.
      // Each call removes one join, so the recursion ends.
      joins.head :: reorderJoins(tables, joins.tail)
    }
    else {
      Nil
    }

  }

}

/**
  * Removes unnecessary aliases and gives tables/select properties more human friendly internal names
  */
class AliasNormalizer extends Rule[QueryPlan] {

  import com.dravivo.datastorage.query.plans._

  /**
    * Generates aliases for aliased selects (<code>select x as alias from table</code>)
    */
  private val subQueryExprAliasGenerator: AliasGenerator = AliasGenerator.default("sub_alias")

  /**
    * Removes aliases for given tableNames
    */
  private def removeAliases(aliasToTable: Map[String, String], tableNames: List[String]) = (plan: QueryPlan) => {
    val tableToAlias = aliasToTable.map(_.swap)

    tableNames.foldLeft(plan) { (plan, name) =>
      // Every name here comes from tablesDefinedInScope, so the lookup always finds an alias.
      SelectNormalizer.replaceAliases(plan, tableToAlias(name), name, None)
    }
  }

  /**
    * Gives each table or alias in treeNodesToRewrite that is named `name` a new, numbered alias
    */
  private def rewrite(plan: QueryPlan, treeNodesToRewrite: Seq[TreeNode], name: String, depth: Int): QueryPlan = {

    // Depth 0 adds no prefix, depth 1 adds 'a' and depth 2 adds 'b'. The second table named Order
    // at depth 1 becomes Order_a2.
    lazy val indexPrefix = if(depth == 0) "" else ('a' to 'z')(depth - 1)

    lazy val matchingTreeNode: PartialFunction[TreeNode, TreeNode] = {
      case t: Table if t.name == name => t
      case a: Alias if a.name == name => a
    }

    lazy val treeNodeWithNewAlias: PartialFunction[(TreeNode, Int), (TreeNode, String)] = {
      case (t: Table, index) => t -> s"${name}_${indexPrefix}${index+1}"
      case (a: Alias, index) => a -> s"${subQueryExprAliasGenerator.next[String](s"_${indexPrefix}${index+1}")}"
    }

    // The index counts only nodes that match the name, in the order they were collected.
    val treeNodeToNewAlias = treeNodesToRewrite.collect(matchingTreeNode).zipWithIndex.collect(treeNodeWithNewAlias)

    treeNodeToNewAlias.foldLeft(plan) {
      case (plan, (table: Table, newTableAlias)) => SelectNormalizer.replaceAliases(plan, table.aliasOrName, newTableAlias, Some(newTableAlias))
      case (plan, (selectAlias: Alias, newSelectAlias)) => SelectNormalizer.replaceAliases(plan, selectAlias.name, newSelectAlias, Some(newSelectAlias))
    }
  }

  /**
    * Rewrites aliases for given tableNames to new aliases
    */
  private def rewriteTableAliases(tableNames: List[String], depth: Int) =
    (plan: QueryPlan) => {

      lazy val tables = plan.collect {
        case t: Table => t
      }

      tableNames.foldLeft(plan) { (plan, name) =>
        rewrite(plan, tables, name, depth)
      }
    }

  /**
    * Rewrites aliases for sub query expr to a shorter/neater alias
    */
  private def rewriteSubQueryExprAliases(depth: Int) = (plan: QueryPlan) => {
    val aliasedSubQueryExprs = plan.collect {
      case a@Alias(sq: SubqueryExpr, _) => a
    }

    aliasedSubQueryExprs.map(_.name).foldLeft(plan) { (newPlan, aliasName) =>
      rewrite(newPlan, aliasedSubQueryExprs, aliasName, depth)
    }
  }

  case object SelectContext {
    def unapply(context: List[TreeNode]): Option[(Map[String, Int], Int)] = {
      val selects = context.collect {
        case s: Select => s
      }
      // Depth is the number of Select nodes in the context list.
      val depth = selects.size
      // Counting is case-insensitive. Locale.ROOT keeps the lowercasing independent of the default
      // locale.
      val usageCountPerTableName = selects.flatMap(tablesInScope).groupBy(_._2.toLowerCase(Locale.ROOT)).view.mapValues(_.size).toMap

      Some((usageCountPerTableName, depth))
    }
  }

  /**
    * Retrieve a list of (alias -> table) tuples based on a select
    */
  private def tablesInScope(plan: Select): List[(String, String)] = {
    plan match {
      case Select.WithFrom(From(tables, joins)) => tables ::: joins.map(_.target) collect {
        case t: Table => t.aliasOrName -> t.name
      }
      case _ => Nil
    }
  }

  // Steps to do per select
  def transformSelect(parentScope: Map[String, Int], depth: Int)(select: Select): QueryPlan = {

    val tablesDefinedInScope = tablesInScope(select)
    // Tables defined here get the parent count plus the local count. Parent-only tables keep their
    // parent count.
    val completeScope = parentScope ++ tablesDefinedInScope.groupBy { case (_, name) => name.toLowerCase(Locale.ROOT) }
      .view.mapValues(_.size)
      .map {
        case (table, cnt) => table -> (parentScope.getOrElse(table, 0) + cnt)
      }

    // Names seen once across this select and its enclosing ones lose their alias. The rest get
    // numbered aliases, and subquery aliases are rewritten last.
    val (tablesVisibleOnce, tablesVisibleMore) = tablesDefinedInScope
      .map(_._2)
      .partition(t => completeScope(t.toLowerCase(Locale.ROOT)) == 1)

    (removeAliases(tablesDefinedInScope.toMap, tablesVisibleOnce) andThen
      rewriteTableAliases(tablesVisibleMore, depth) andThen
      rewriteSubQueryExprAliases(depth))(select)
  }

  override def apply(plan: QueryPlan): QueryPlan = {

    plan.transform() withContext {
      case ContextIn(select: Select, SelectContext(parentScope, depth)) => {
        // Do transforms on the inner select
        transformSelect(parentScope, depth)(select)
      }
    }
  }

}

/**
  * Replaces attributes equal to the left side of an inner equi-join condition by its right side,
  * except for the attribute in the join condition itself
  */
class JoinedAttributeNormalizer extends Rule[QueryPlan] {

  import com.dravivo.datastorage.query.plans._

  override def apply(plan: QueryPlan): QueryPlan = {
    plan.transform() {
      case select@Select.WithFrom(From(_, joins)) =>
        val attributeMap: Map[Attr, (Attr, Attr)] = joins.flatMap {
          case Join(JoinType.Inner, _, Some(EqualTo(left: Attr, right: Attr))) => Some(left -> ((left, right)))
          case _ => None
        }.toMap

        def replace(attr: Attr): Attr = attributeMap.get(attr).fold(attr) {
          // Follows chains of equi-joins. With joins on a = b and b = c, any other a becomes c,
          // while the a inside the first condition stays as it is.
          case (left, right) => if (attr eq left) left else replace(right)
        }
        select.transform() {
          case attr: Attr => replace(attr)
        }
    }
  }
}

// Sort And/Or operands, so that select * from table where b and a == select * from table where a and b
class AndOrOrderNormalizer extends Rule[QueryPlan] {

  override def apply(plan: QueryPlan): QueryPlan = {
    plan.transform() {
      case and: And =>
        // Sorting by string form gives a deterministic order, so operand order no longer
        // distinguishes otherwise equal plans.
        And(and.operands.sortBy(_.toString))
      case or:Or =>
        Or(or.operands.sortBy(_.toString))
    }
  }
}

/**
  * This rule translates comparisons with a null literal: EqualTo into IsNull and UnequalTo into IsNotNull
  */
class NullEqualsToFixer() extends Rule[QueryPlan] {
  override def apply(plan: QueryPlan): QueryPlan = {
    plan.transform() {
      // A null literal is accepted on either side of the comparison.
      case UnequalTo(x, r: Literal) if r.value == null => IsNotNull(x)
      case UnequalTo(l: Literal, x) if l.value == null => IsNotNull(x)
      case EqualTo(x, r: Literal) if r.value == null => IsNull(x)
      case EqualTo(l: Literal, x) if l.value == null => IsNull(x)
    }
  }
}

/**
  * This rule translates all occurrences of NOT(expr IS NULL) to expr IS NOT NULL
  */
class NotIsNullFixer() extends Rule[QueryPlan] {
  override def apply(plan: QueryPlan): QueryPlan = plan.transform() {
    case Not(IsNull(something)) => IsNotNull(something)
  }
}
