/*
 * Models the query plan tree. A Select and a Union are the two kinds of Query. A Select holds its
 * clauses: a From with its Joins, then Where, GroupBy, Having, OrderBy, Limit and Offset, each
 * optional. JoinType, SortDirection and Table supply the values these clauses refer to. All nodes
 * are immutable case classes, and Select's builder methods return changed copies, so a query is
 * built by chaining, e.g. Select(a).from(Table("t")).where(cond). Each node lists its children in
 * clause order and rebuilds itself in mapChildren by sending every child through Transformer. The
 * extractors in the Select companion let rewrite rules match a select by its projections, FROM and
 * optional WHERE.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.expressions.{And, EqualTo, Predicate}
import com.dravivo.datastorage.query.resolved.RootLevelDomainElement

/**
 * Something that can stand in a FROM clause or be the target of a join.
 */
trait Relation extends TreeNode

/**
 * A query expression: a plain select or a union of queries.
 */
trait QueryExpr extends QueryPlan

/**
 * A complete query that can be ordered, limited and offset.
 */
trait Query extends QueryExpr {
  /**
   * Each clause is optional; None means the clause is absent and prints nothing.
   */
  def orderByClause: Option[OrderBy]
  def limitClause: Option[Limit]
  def offsetClause: Option[Offset]

  /**
   * Each setter returns a new query with that clause replaced, and passing None removes it.
   */
  def orderBy(orderBy: Option[OrderBy]): Query
  def limit(limit: Option[Limit]): Query
  def offset(offset: Option[Offset]): Query

  /** Collects from every select of this query (the select itself, or each select of a union). */
  def collectFromSelect[B](f: PartialFunction[Select, List[B]]): List[B]
}

/**
 * name is the SQL keyword text that Join prints before JOIN.
 */
sealed abstract class JoinType(val name: String) {
  override def toString: String = name
}

object JoinType {
  case object Inner extends JoinType("INNER")
  /**
   * Prints as LEFT OUTER, so a left join renders as LEFT OUTER JOIN t.
   */
  case object Left extends JoinType("LEFT OUTER")
  case object Right extends JoinType("RIGHT OUTER")
  case object Full extends JoinType("FULL OUTER")
}

/**
 * Ascending prints as ASC and Descending as DESC in an ORDER BY term.
 */
sealed abstract class SortDirection

case object Ascending extends SortDirection {
  override def toString: String = "ASC"
}

case object Descending extends SortDirection {
  override def toString: String = "DESC"
}

/**
 * A table of the database or of the domain, by name, optionally aliased.
 */
case class Table(name: String, alias: Option[String]) extends RootLevelDomainElement {
  override def domainName: String = name

  /**
   * Prefers the alias, e.g. Table("person", Some("p")) gives p while Table("person") gives person.
   */
  override def aliasOrName: String = alias.getOrElse(name)

  override def children: Seq[TreeNode] = Nil

  /**
   * A leaf with no children: both mapChildren variants return this unchanged.
   */
  override def mapChildren(rule: Rule): TreeNode = this

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = this

  /**
   * Prints e.g. person AS p, or just person when there is no alias.
   */
  override def toString: String = name + alias.map(" AS " + _).getOrElse("")
}

object Table {
  def apply(name: String): Table = new Table(name, None)
}

case class Join(joinType: JoinType, target: Relation, condition: Option[Predicate]) extends QueryPlan {
  /**
   * The target comes first, then the condition when there is one.
   */
  override def children: Seq[TreeNode] = target :: condition.toList

  override def mapChildren(rule: Rule): TreeNode =
    Join(joinType, Transformer.transformNode(target, rule), Transformer.transformOption(condition, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Join(joinType, Transformer.transformNode(target, context, contextOp, rule), Transformer.transformOption(condition, context, contextOp, rule))

  /**
   * For example, an inner join of table a with condition c prints INNER JOIN a ON c; with no
   * condition the ON part is left out.
   */
  override def toString: String = s"$joinType JOIN $target" + condition.map(" ON " + _).getOrElse("")
}

object Join {
  def apply(joinType: JoinType, target: Relation): Join = new Join(joinType, target, None)

  def apply(joinType: JoinType, target: Relation, condition: Predicate): Join = new Join(joinType, target, Some(condition))

  /** Joins target on left = right. */
  def apply(joinType: JoinType, target: Relation, left: Expression, right: Expression): Join =
    // The two sides become Some(EqualTo(left, right)), so an equi-join needs no predicate built by
    // hand.
    new Join(joinType, target, Some(EqualTo(left, right)))
}

case class From(relations: List[Relation], joins: List[Join]) extends QueryPlan {
  /**
   * Relations come before joins, the same order in which they print and are transformed.
   */
  override def children: Seq[TreeNode] = relations ::: joins

  override def mapChildren(rule: Rule): TreeNode =
    From(Transformer.transformSeq(relations, rule), Transformer.transformSeq(joins, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    From(Transformer.transformSeq(relations, context, contextOp, rule), Transformer.transformSeq(joins, context, contextOp, rule))

  /**
   * Relations are joined by commas and each join follows with a leading space, e.g. FROM a, b
   * INNER JOIN c ON x.
   */
  override def toString: String = "FROM " + relations.mkString(", ") + joins.map(" " + _).mkString
}

object From {
  /**
   * Both shortcuts start a FROM with no joins.
   */
  def apply(relations: List[Relation]): From = new From(relations, Nil)

  def apply(relation: Relation): From = new From(List(relation), Nil)
}

case class Where(condition: Predicate) extends QueryPlan {
  override def children: Seq[TreeNode] = condition :: Nil

  override def mapChildren(rule: Rule): TreeNode = Where(Transformer.transformNode(condition, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Where(Transformer.transformNode(condition, context, contextOp, rule))

  override def toString: String = s"WHERE $condition"
}

/**
 * The grouping expressions print comma-separated; an empty list still prints GROUP BY.
 */
case class GroupBy(projections: List[Expression]) extends QueryPlan {
  override def children: Seq[TreeNode] = projections

  override def mapChildren(rule: Rule): TreeNode = GroupBy(Transformer.transformSeq(projections, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    GroupBy(Transformer.transformSeq(projections, context, contextOp, rule))

  override def toString: String = "GROUP BY " + projections.mkString(", ")
}

case class Having(condition: Predicate) extends QueryPlan {
  override def children: Seq[TreeNode] = condition :: Nil

  override def mapChildren(rule: Rule): TreeNode = Having(Transformer.transformNode(condition, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Having(Transformer.transformNode(condition, context, contextOp, rule))

  override def toString: String = s"HAVING $condition"
}

/**
 * One term of an ORDER BY.
 */
case class SortOrder(child: Expression, direction: SortDirection) extends UnaryExpression {
  /**
   * Takes the child's type, so sorting does not change the value's type.
   */
  override def dataType: DataType = child.dataType

  /**
   * When the child is replaced, the sort direction is kept.
   */
  override protected def create(c: Expression): UnaryExpression = SortOrder(c, direction)

  /**
   * Prints e.g. age DESC.
   */
  override def toString: String = s"$child $direction"
}

case class OrderBy(sortOrders: List[SortOrder]) extends QueryPlan {
  override def children: Seq[TreeNode] = sortOrders

  override def mapChildren(rule: Rule): TreeNode = OrderBy(Transformer.transformSeq(sortOrders, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    OrderBy(Transformer.transformSeq(sortOrders, context, contextOp, rule))

  override def toString: String = "ORDER BY " + sortOrders.mkString(", ")
}

/**
 * The limit is an Expression, not a number, so it can be a parameter as well as a literal; Offset
 * below works the same way.
 */
case class Limit(value: Expression) extends QueryPlan {
  override def children: Seq[TreeNode] = value :: Nil

  override def mapChildren(rule: Rule): TreeNode = Limit(Transformer.transformNode(value, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Limit(Transformer.transformNode(value, context, contextOp, rule))

  override def toString: String = s"LIMIT $value"
}

case class Offset(value: Expression) extends QueryPlan {
  override def children: Seq[TreeNode] = value :: Nil

  override def mapChildren(rule: Rule): TreeNode = Offset(Transformer.transformNode(value, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Offset(Transformer.transformNode(value, context, contextOp, rule))

  override def toString: String = s"OFFSET $value"
}

/**
 * SELECT [DISTINCT] projections [FROM ...] [WHERE ...] [GROUP BY ...] [HAVING ...] [ORDER BY ...] [LIMIT ...] [OFFSET ...]
 */
case class Select(distinct: Boolean,
                  projections: List[Expression],
                  from: Option[From],
                  whereClause: Option[Where],
                  groupByClause: Option[GroupBy],
                  havingClause: Option[Having],
                  orderByClause: Option[OrderBy],
                  limitClause: Option[Limit],
                  offsetClause: Option[Offset]) extends Query {

  /**
   * Gives the same Option as the from field, under a name that the overloaded from builders below
   * do not share.
   */
  def fromClause: Option[From] = this.from

  /**
   * Every from overload replaces the whole FROM, so any joins already added are dropped.
   */
  def from(from: Option[From]): Select = copy(from = from)

  def from(from: From): Select = copy(from = Some(from))

  def from(relation: Relation): Select = copy(from = Some(From(List(relation), Nil)))

  def from(relations: Seq[Relation]): Select = copy(from = Some(From(relations.toList, Nil)))

  def where(where: Option[Where]): Select = copy(whereClause = where)

  def where(where: Where): Select = copy(whereClause = Some(where))

  def where(condition: Predicate): Select = copy(whereClause = Some(Where(condition)))

  /** Adds a condition to the existing WHERE with AND, or sets it when there is none. */
  def andWhere(condition: Predicate): Select = whereClause match {
    // An existing condition is combined with the new one through And.attemptApply, existing first.
    case Some(Where(existing)) => where(And.attemptApply(List(existing, condition)))
    case None => where(condition)
  }

  /** Adds an inner join to the FROM (which must exist). */
  def innerJoin(target: Relation, condition: Predicate): Select = join(Join(JoinType.Inner, target, Some(condition)))

  /** Adds a left outer join to the FROM (which must exist). */
  def leftJoin(target: Relation, condition: Predicate): Select = join(Join(JoinType.Left, target, Some(condition)))

  /**
   * Appends to the end of the existing joins, so joins print in call order. A select without a
   * FROM throws IllegalStateException.
   */
  def join(join: Join): Select = from match {
    case Some(f) => copy(from = Some(f.copy(joins = f.joins :+ join)))
    case None => throw new IllegalStateException(s"Cannot join $join to a select without FROM: $this")
  }

  /**
   * Each clause has two setters. The Option form can clear the clause with None, and the plain
   * form always sets Some.
   */
  def groupBy(groupBy: Option[GroupBy]): Select = copy(groupByClause = groupBy)

  def groupBy(groupBy: GroupBy): Select = copy(groupByClause = Some(groupBy))

  def having(having: Option[Having]): Select = copy(havingClause = having)

  def having(having: Having): Select = copy(havingClause = Some(having))

  /**
   * Narrows the return type to Select, so a chain can keep calling Select-only builders after
   * orderBy, limit or offset.
   */
  override def orderBy(orderBy: Option[OrderBy]): Select = copy(orderByClause = orderBy)

  def orderBy(orderBy: OrderBy): Select = copy(orderByClause = Some(orderBy))

  override def limit(limit: Option[Limit]): Select = copy(limitClause = limit)

  def limit(limit: Limit): Select = copy(limitClause = Some(limit))

  override def offset(offset: Option[Offset]): Select = copy(offsetClause = offset)

  def offset(offset: Offset): Select = copy(offsetClause = Some(offset))

  /**
   * Applies f to this select, or returns Nil when f is not defined for it.
   */
  override def collectFromSelect[B](f: PartialFunction[Select, List[B]]): List[B] = f.applyOrElse(this, (_: Select) => Nil)

  /**
   * Projections come first, then the clauses in SQL order; toString and mapChildren use the same
   * order.
   */
  override def children: Seq[TreeNode] =
    projections ::: from.toList ::: whereClause.toList ::: groupByClause.toList ::: havingClause.toList :::
      orderByClause.toList ::: limitClause.toList ::: offsetClause.toList

  /**
   * distinct is copied as it is; every list and optional clause goes through transformSeq or
   * transformOption.
   */
  override def mapChildren(rule: Rule): TreeNode =
    Select(distinct,
      Transformer.transformSeq(projections, rule),
      Transformer.transformOption(from, rule),
      Transformer.transformOption(whereClause, rule),
      Transformer.transformOption(groupByClause, rule),
      Transformer.transformOption(havingClause, rule),
      Transformer.transformOption(orderByClause, rule),
      Transformer.transformOption(limitClause, rule),
      Transformer.transformOption(offsetClause, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    // Same rebuild, passing context, contextOp and rule to each child.
    Select(distinct,
      Transformer.transformSeq(projections, context, contextOp, rule),
      Transformer.transformOption(from, context, contextOp, rule),
      Transformer.transformOption(whereClause, context, contextOp, rule),
      Transformer.transformOption(groupByClause, context, contextOp, rule),
      Transformer.transformOption(havingClause, context, contextOp, rule),
      Transformer.transformOption(orderByClause, context, contextOp, rule),
      Transformer.transformOption(limitClause, context, contextOp, rule),
      Transformer.transformOption(offsetClause, context, contextOp, rule))

  /**
   * For example, Select(a, b) from Table("t") prints SELECT a, b FROM t, and with distinct set it
   * prints SELECT DISTINCT a, b FROM t.
   */
  override def toString: String =
    (List(s"SELECT ${if (distinct) "DISTINCT " else ""}${projections.mkString(", ")}") :::
      from.toList ::: whereClause.toList ::: groupByClause.toList ::: havingClause.toList :::
      orderByClause.toList ::: limitClause.toList ::: offsetClause.toList).mkString(" ")
}

object Select {
  def apply(isDistinct: Boolean, columns: List[Expression]): Select =
    // Starts with no clauses at all; the builders add them.
    new Select(isDistinct, columns, None, None, None, None, None, None, None)

  /**
   * Both shortcuts build a select without DISTINCT.
   */
  def apply(columns: Iterable[Expression]): Select = apply(isDistinct = false, columns = columns.toList)

  def apply(columns: Expression*): Select = apply(isDistinct = false, columns = columns.toList)

  /** Matches a select with a FROM clause. */
  object WithFrom {
    /**
     * Matches only a select that has a FROM, yielding it.
     */
    def unapply(select: Select): Option[From] = select.from

    object AndWhere {
      /**
       * Needs both FROM and WHERE; a missing WHERE makes the match fail, unlike MaybeWhere below.
       */
      def unapply(select: Select): Option[(From, Where)] = for {
        f <- select.from
        w <- select.whereClause
      } yield (f, w)
    }

    object MaybeWhere {
      /**
       * Needs only a FROM; the WHERE is handed over as an Option.
       */
      def unapply(select: Select): Option[(From, Option[Where])] = select.from.map(f => (f, select.whereClause))
    }
  }

  /** Matches the projections of a select. */
  object Projections {
    /**
     * Always matches, even when the projection list is empty.
     */
    def unapply(select: Select): Option[List[Expression]] = Some(select.projections)

    object WithFrom {
      /**
       * The nested extractors add the projections to the same FROM and WHERE matches as
       * Select.WithFrom.
       */
      def unapply(select: Select): Option[(List[Expression], From)] = select.from.map(f => (select.projections, f))

      object AndWhere {
        def unapply(select: Select): Option[(List[Expression], From, Where)] = for {
          f <- select.from
          w <- select.whereClause
        } yield (select.projections, f, w)
      }

      object MaybeWhere {
        def unapply(select: Select): Option[(List[Expression], From, Option[Where])] =
          select.from.map(f => (select.projections, f, select.whereClause))
      }
    }
  }
}

/**
 * UNION [ALL] of queries; order, limit and offset apply to the combined result.
 */
case class Union(queries: List[Query],
                 all: Boolean = false,
                 orderByClause: Option[OrderBy] = None,
                 limitClause: Option[Limit] = None,
                 offsetClause: Option[Offset] = None) extends Query {

  /**
   * The Union setters return Union copies, so the ordering, limit and offset apply to the combined
   * result.
   */
  override def orderBy(orderBy: Option[OrderBy]): Union = copy(orderByClause = orderBy)

  override def limit(limit: Option[Limit]): Union = copy(limitClause = limit)

  override def offset(offset: Option[Offset]): Union = copy(offsetClause = offset)

  /**
   * Collects from each branch in list order, going into nested unions through their own
   * collectFromSelect.
   */
  override def collectFromSelect[B](f: PartialFunction[Select, List[B]]): List[B] = queries.flatMap(_.collectFromSelect(f))

  /**
   * Branch queries come first, then the trailing clauses.
   */
  override def children: Seq[TreeNode] = queries ::: orderByClause.toList ::: limitClause.toList ::: offsetClause.toList

  override def mapChildren(rule: Rule): TreeNode =
    // The all flag is copied as it is; only the queries and clauses are transformed.
    Union(Transformer.transformSeq(queries, rule), all,
      Transformer.transformOption(orderByClause, rule),
      Transformer.transformOption(limitClause, rule),
      Transformer.transformOption(offsetClause, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    Union(Transformer.transformSeq(queries, context, contextOp, rule), all,
      Transformer.transformOption(orderByClause, context, contextOp, rule),
      Transformer.transformOption(limitClause, context, contextOp, rule),
      Transformer.transformOption(offsetClause, context, contextOp, rule))

  /**
   * Each branch is parenthesized and joined by UNION or UNION ALL, then the clauses follow, e.g.
   * (q1) UNION ALL (q2) LIMIT 10.
   */
  override def toString: String =
    (List(queries.map("(" + _ + ")").mkString(if (all) " UNION ALL " else " UNION ")) :::
      orderByClause.toList ::: limitClause.toList ::: offsetClause.toList).mkString(" ")
}
