/*
 * Rewrites a QueryPlan tree by running a fixed list of rewrite rules through a RuleExecutor. The
 * constructor flag decides whether a subset of the rules takes effect or is swapped for NoOpRule.
 * That subset covers the single-table security wrapping, the join removers, And/Or flattening and
 * the null equality fixer. Most rules are pattern-matching transforms, and several are
 * context-aware so that they fire only inside or outside certain enclosing nodes. The companion
 * object holds the two entry points, normalizeOldQuery and normalizeNewQuery, along with
 * aliasAttrRegEx, which the rules use to split qualified attribute names, and replaceAliases,
 * which the aggregation rule uses.
 */
package com.dravivo.datastorage.handler.normalizer

import com.dravivo.datastorage.handler.normalizer.SelectNormalizer._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions.{Alias => _, _}
import com.dravivo.datastorage.oqltree.queryplans._
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.{&&, AnyContext, In}
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.HierarchyContext.{ContextHas, ContextHasNot, NearestPlanIsNot}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.accessrules.ConditionalAccessRule
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._

import scala.collection.mutable
import scala.reflect.ClassTag

/**
  * The SelectNormalizer normalizes the query tree.
  */
class SelectNormalizer(oldQuery: Boolean) extends RuleExecutor[QueryPlan] {

  // only applies the given rule if we are transforming an old query tree
  private def onlyForOldQueries(rule: Rule[QueryPlan]): Rule[QueryPlan] = if (oldQuery) rule else NoOpRule

  /**
   * Like every rule wrapped by onlyForOldQueries, this is replaced by NoOpRule when oldQuery is
   * false, so new queries never get the single-table subquery wrapping.
   */
  private val securityWhereConstraintNormalizer: Rule[QueryPlan] =
    onlyForOldQueries(new SecurityWhereConstraintNormalizer())

  /** Removes inner joins on the ID attributes of the same table when the join target is not used elsewhere.
    */
  private val superfluousJoinRemover: Rule[QueryPlan] =
    onlyForOldQueries(new SuperFluousJoinRemover())

  /** Removes superfluous joins to system user that are formed on existing associations
    * (like System.changedBy, System.owner) between a Dravivo entity and system user.
    */
  private val superfluousJoinRemoverInSystemAssociation: Rule[QueryPlan] =
    onlyForOldQueries(new SuperfluousJoinRemoverInSystemAssociation())

  /**
   * Old-query-only, like the join removers above it.
   */
  private val leftJoinToUnusedTableInSubqueryRemover: Rule[QueryPlan] =
    onlyForOldQueries(new LeftJoinToUnusedTableInSubqueryRemover())

  /** Flattens nested And / Or expressions into a single level.
    */
  private val correctAndOrNesting: Rule[QueryPlan] = onlyForOldQueries(new CorrectAndOrNesting())

  /**
   * Old-query-only as well; notIsNullFixer below is not wrapped and takes part for both kinds of
   * query.
   */
  private val nullEqualsToFixer: Rule[QueryPlan] = onlyForOldQueries(new NullEqualsToFixer)

  private val notIsNullFixer = new NotIsNullFixer

  /** Removes duplicate predicates from AND conditions in WHERE clauses.
    */
  private val removeDuplicatePredicates = new RemoveDuplicatePredicates

  private val simplifyAggregationQueries = new AggregationQuerySimplifier

  private val countQueryCorrection = new CountQueryCorrector

  private val securityCaseExpressionConstraintNormalizer = new SecurityCaseExpressionConstraintNormalizer

  private val correlatedSubqueryNormalizer = new CorrelatedSubqueryNormalizer

  private val selectFromWithJoinOrder = new SelectFromWithJoinOrderNormalizer

  private val normalizeJoinOrder = new JoinOrderNormalizer

  private val normalizeAliases = new AliasNormalizer

  private val normalizeJoinedAttributes = new JoinedAttributeNormalizer

  /** Removes any aliases in ORDER BY before resolving attributes.
    * Replaces them with the non-aliased clause as it appears in the projection (select).
    */
  private val removeOrderByAlias = new OrderByAliasRemover

  private val orderbySubqueryRemover = new OrderbySubqueryRemover

  private val existsSubqueryRemover = new ExistsSubqueryRemover

  private val normalizeAndOrOrder = new AndOrOrderNormalizer()

  /**
   * The two security rules head the list, so rules later in the sequence see the plain constraint
   * expressions rather than ConditionalAccessRule or SecurityCaseExpression wrappers. The two
   * alias and subquery rewrites also come before the join removers that match on attribute
   * prefixes.
   */
  override protected val rules = Seq(
    securityCaseExpressionConstraintNormalizer,
    securityWhereConstraintNormalizer,
    correlatedSubqueryNormalizer,
    simplifyAggregationQueries,
    countQueryCorrection,
    removeOrderByAlias,
    orderbySubqueryRemover,
    existsSubqueryRemover,
    superfluousJoinRemover,
    superfluousJoinRemoverInSystemAssociation,
    leftJoinToUnusedTableInSubqueryRemover,
    selectFromWithJoinOrder,
    normalizeJoinOrder,
    normalizeAliases,
    normalizeJoinedAttributes,
    removeDuplicatePredicates,
    correctAndOrNesting,
    normalizeAndOrOrder,
    nullEqualsToFixer,
    notIsNullFixer
  )

  /** Replaces relations carrying security constraints by the constraint expressions.
    */
  class SecurityCaseExpressionConstraintNormalizer extends Rule[QueryPlan] {
    def apply(plan: QueryPlan): QueryPlan = {
      plan transform {
        // A ConditionalAccessRule is replaced by its ruleCase and a SecurityCaseExpression by its
        // inner expression, so the security wrapper nodes no longer appear in the resulting plan.
        case e: ConditionalAccessRule => e.ruleCase
        case a@SecurityCaseExpression(expression) => expression
      }
    }
  }

  /** Wraps selects from a single table into the old security constraint subquery form.
    */
  class SecurityWhereConstraintNormalizer extends Rule[QueryPlan] {
    def apply(plan: QueryPlan): QueryPlan = plan transform {
      // Matches only when the From lists exactly one Table, with any joins. A From whose first
      // entry is a subquery, or that holds several relations, is left alone.
      case s@Select.WithFrom(From(List(target: Table), _)) => OldSecurityConstraintSubqueryWithoutJoins(s, target)
    }

  }

  /** Turns correlated IN subqueries into uncorrelated ones by dropping the correlation predicate.
    */
  class CorrelatedSubqueryNormalizer extends Rule[QueryPlan] {

    def apply(plan: QueryPlan): QueryPlan = plan transform {
      // The correlation test is delegated to CorrelatedInSubqueryExpression; all other InSubquery
      // nodes pass through unchanged.
      case in: InSubquery if CorrelatedInSubqueryExpression.unapply(in) =>
        decorrelateInSubquery(in)
    }

    /**
     * The precondition is that the IN has an Attribute on its left and a Select projecting exactly
     * one Attribute on its right; otherwise the val pattern bindings throw MatchError. The removed
     * predicate is built as EqualTo(inner, outer), and structural equality is used, so a WHERE
     * written as outer = inner is not matched.
     */
    private def decorrelateInSubquery(inSubquery: InSubquery): InSubquery = {
      val InSubqueryConstraintAttributesExtractor(mainQueryID, subqueryID) = inSubquery
      val predicate = EqualTo(subqueryID, mainQueryID)
      val InSubquerySelectExtractor(subquerySelect) = inSubquery
      inSubquery.copy(
        subquery = SubqueryExpr(subquerySelect.where(subquerySelect.whereClause match {
          // Example: WHERE sub.id = main.id with nothing else drops the WHERE clause entirely.
          case Some(Where(`predicate`)) => None
          // The predicate is found anywhere in the condition tree and is cut out of its And/Or.
          // For example, sub.id = main.id AND sub.x = 1 leaves And.attemptApply over the single
          // remaining operand sub.x = 1.
          case Some(where@Where(_)) if where.exists(_ == predicate) => Some(where.copy(remove(predicate)(where.condition)))
          case Some(w@Where(_)) => Some(w)
          case None => None
        }
        ))
      )
    }

    /**
     * The predicate is filtered out of the operand list first, and the survivors are then recursed
     * into, so copies nested in deeper And/Or levels are removed too. Leaf predicates other than
     * the target are returned unchanged.
     */
    private def remove(predicate: Predicate)(condition: Predicate): Predicate = condition match {
      case l1: And => And.attemptApply(l1.operands filterNot (_ == predicate) map remove(predicate))
      case or: Or => Or.attemptApply(or.operands filterNot (_ == predicate) map remove(predicate))
      case _ => condition
    }

    private object InSubqueryConstraintAttributesExtractor {
      def unapply(subquery: InSubquery): Option[(Attribute, Attribute)] = subquery match {
        // Returns (outer attribute, projected inner attribute). Because the pattern requires a
        // single-element projection list, subqueries with two or more projections yield None.
        case InSubquery(attribute: Attribute, SubqueryExpr(Select.Projections((attribute2: Attribute) :: Nil))) =>
          Some((attribute, attribute2))
        case _ => None
      }
    }

    private object InSubquerySelectExtractor {
      def unapply(subquery: InSubquery): Option[Select] = subquery.subquery match {
        case SubqueryExpr(inSubquerySelect: Select) => Some(inSubquerySelect)
        case _ => None
      }
    }

  }

  /** Renames the AGGR1 aggregation subquery alias to AGGR_QUERY and replaces subqueries with joins inside
    * such an aggregation subquery by an incomparable literal.
    */
  class AggregationQuerySimplifier extends Rule[QueryPlan] {

    /**
     * Renaming to the new alias has to happen before the context check below, because
     * HasAggregateSubQuery only recognises a Subquery carrying the new alias.
     */
    private val OldAggregationSubqueryAlias = "AGGR1"
    private val NewAggregationSubqueryAlias = "AGGR_QUERY"

    private val HasAggregateSubQuery = ContextHas {
      case Subquery(_, Some(NewAggregationSubqueryAlias)) => true
    }

    override def apply(plan: QueryPlan): QueryPlan = {

      // The rename applies only when the whole plan selects from one subquery aliased with the old
      // alias and has no WHERE. In every other case the plan is kept as is.
      val qpWithSimplifiedAliases = plan match {
        // In case this is aggregation subquery we need first to rename AGGR1 to AGGR_QUERY
        case s@AggregationSubQueryFromSelect(select) =>
          replaceAliases(s, OldAggregationSubqueryAlias, NewAggregationSubqueryAlias, Some(NewAggregationSubqueryAlias))
        case s => s
      }

      qpWithSimplifiedAliases.transform.withContext {
        // The pattern _ :: _ on the joins means only subquery expressions whose select has at
        // least one join are replaced. Join-free subqueries inside the aggregation subquery
        // survive.
        case n@In(SubqueryExpr(Select.WithFrom(From(_, _ :: _))), HasAggregateSubQuery()) =>
          SubqueryExpr(
            Select(
              List(
                Literal("SubqueryAggregationIsIncomparable")
              )
            )
          )
      }
    }

    private object AggregationSubQueryFromSelect {
      def unapply(select: Select): Option[Select] = select match {
        // The inner select s is extracted but not used by the caller; only the match itself
        // decides whether aliases are renamed.
        case Select.WithFrom.MaybeWhere(From(List(Subquery(s, Some(OldAggregationSubqueryAlias))), _), None) =>
          Some(s)
        case _ => None
      }
    }
  }

  /** Keeps only the first projection of distinct selects nested in a count(*) over a distinct subquery.
    */
  class CountQueryCorrector extends Rule[QueryPlan] {
    private val CountStarWithDistinctContext = ContextHas {
      // Matches an enclosing select whose only projection is count(*), reading from exactly one
      // distinct subquery, with no WHERE.
      case Select.Projections.WithFrom.MaybeWhere(List(Count(_: Star, _)), From(List(Subquery(sel: Select, _)), _), None) if sel.distinct => true
    }

    override def apply(plan: QueryPlan): QueryPlan = plan.transform.withContext {
      // Example: select count(*) from (select distinct a, b from t) has its inner select cut to
      // select distinct a. Any distinct select inside that context is treated the same way.
      case In(s@Select.Projections(p), CountStarWithDistinctContext()) if s.distinct =>
        s.copy(projections = List(p.head))
    }
  }

  /** Removes any aliases in ORDER BY before resolving attributes. Replaces them with the non-aliased clause as it
    * appears in the projection (select).
    */
  class OrderByAliasRemover extends Rule[QueryPlan] {
    /**
     * Each Alias over a plain Attr yields two keys pointing at the Alias. For t.name AS n these
     * are ("n", alias) and ("t.name", alias). Aliases over other expressions are ignored.
     */
    private val aliases: PartialFunction[TreeNode, List[(String, Expression)]] = {
      case projection: Alias
        if projection.child.isInstanceOf[Attr] =>
        val attr = projection.child.asInstanceOf[Attr].name
        List((projection.name, projection), (attr, projection))
    }

    /**
     * toMap keeps the last value for a repeated key; reversing first therefore makes the earliest
     * collected alias win when two projections share a name.
     */
    override def apply(plan: QueryPlan): QueryPlan = {
      // Create a map with reversed Aliases
      val exprAliasesMapping: Map[String, Expression] = plan
        .collect(aliases)
        .flatten
        .distinct
        .reverse
        .toMap

      plan transform {
        case so@SortOrder(attr: Attr, _) if exprAliasesMapping.contains(attr.name) =>
          // The getOrElse fallback cannot be reached, because the guard has already checked
          // contains. The sort direction part of SortOrder is kept as is.
          so.copy(exprAliasesMapping.getOrElse(attr.name, attr))
      }
    }
  }

  class RemoveDuplicatePredicates extends Rule[QueryPlan] {
    override def apply(plan: QueryPlan): QueryPlan = {

      plan transform {
        case Where(and: And) =>
          // Nested And levels are flattened into one list, and distinct keeps the first occurrence
          // of each predicate. Example: a AND (b AND a) becomes a AND b. Duplicates inside an Or
          // are not touched.
          Where(And.attemptApply(collectAllAndConditions(and).distinct))
      }
    }

    /**
     * Only And and Predicate are matched; any other expression kind reaching here throws
     * MatchError.
     */
    private def collectAllAndConditions(expression: Expression): List[Predicate] = expression match {
      case and: And => and.operands.flatMap(collectAllAndConditions)
      case predicate: Predicate => List(predicate)
    }
  }

  class SuperFluousJoinRemover extends Rule[QueryPlan] {

    // Checks whether the join target is referenced anywhere outside the given join
    private def joinTargetUsed(joinTarget: Table, s: Select)(joinToBeIgnored: Join): Boolean = {
      val OtherJoinContext = NearestPlanIsNot {
        case j: Join => j == joinToBeIgnored
      }

      val usages: mutable.Buffer[TreeNode] = mutable.Buffer()
      s.transform.withContext {
        case n @ In(a@Attr(aliasAttrRegEx(tableNameOrAlias, _)), OtherJoinContext()) if tableNameOrAlias == joinTarget.aliasOrName =>
          usages += a
          a
        case n @ In(t@Table(_, _), OtherJoinContext()) if t == joinTarget =>
          usages += t
          t
      }

      usages.nonEmpty
    }

    override def apply(plan: QueryPlan): QueryPlan = {
      // This is lazy, so the alias-to-table map is built only when some join passes the earlier
      // guard checks. Tables without an alias contribute nothing, and getTableName then falls back
      // to the identifier itself.
      lazy val aliasToTable = plan.collect {
        case table: Table => table.alias.map(_ -> table.name)
      }.flatten.toMap
      def getTableName(tableNameOrAlias: String): String = aliasToTable.getOrElse(tableNameOrAlias, tableNameOrAlias)
      def joinConditionOnIdAttribute(leftAttrName: String, rightAttrName: String): Boolean =
        leftAttrName == Model.IdAttributeName && rightAttrName == Model.IdAttributeName
      def joinConditionOnSameTable(leftTableNameOrAlias: String, rightTableNameOrAlias: String): Boolean =
        getTableName(leftTableNameOrAlias) == getTableName(rightTableNameOrAlias)

      plan transform {
        case s@Select.WithFrom(from) =>
          val newJoins = from.joins.filter {
            // JoinConditions puts the side naming the join target second, so the right prefix is
            // the target's. Example: FROM Person p INNER JOIN Person p2 ON p.<id> = p2.<id>, where
            // p2 is never referenced, drops the join. Here <id> stands for Model.IdAttributeName.
            case join@(Join(JoinType.Inner, table: Table, _) && JoinConditions(Attr(aliasAttrRegEx(leftTableNameOrAlias, leftAttrName)), Attr(aliasAttrRegEx(rightTableNameOrAlias, rightAttrName))))
              // The usage check is evaluated before the cheaper name checks. Non-inner joins,
              // non-Table targets and non-equality conditions all keep their join.
              if !joinTargetUsed(table, s)(join) &&
                joinConditionOnSameTable(leftTableNameOrAlias, rightTableNameOrAlias) &&
                joinConditionOnIdAttribute(leftAttrName, rightAttrName) =>
              false
            case _ =>
              true
          }
          // The select is rebuilt even when no join was removed.
          s.copy(from = Some(from.copy(joins = newJoins)))
      }
    }

  }

  class SuperfluousJoinRemoverInSystemAssociation extends Rule[QueryPlan] {

    /**
     * Scala regex extractors must match the whole string, so the table name has to match in full,
     * case-insensitively.
     */
    private val systemUserTableName = "(?i)system.user".r

    override def apply(plan: QueryPlan): QueryPlan =
      plan transform {
        case s@Select.WithFrom(from) =>
          //System.User Join with a Dravivo entity's association column or
          // Dravivo entity Join with System.User using System.userid column are recognized as systemUserTableJoin
          val systemUserTableJoin: Option[Join] =
            from
              .joins
              .find {
                // The first join matching either form is taken; any later system user joins in the
                // same From are left to later rule passes or kept.
                case Join(_, Table(systemUserTableName(), _), _) => true
                case JoinConditions(SystemUserSimpleAssociation(), SystemUserReference()) => true
                case _ => false
              }
          systemUserTableJoin.fold(s)(join => optimizeJoinsToSystemUserTable(join, s))
      }

    /**
     * Maps each Table collected from the From by aliasOrName, so that the identifier on the
     * non-target side of a join condition can be resolved back to a Table.
     */
    private def optimizeJoinsToSystemUserTable(systemUserTableJoin: Join, select: Select): Select = {
      val Select.WithFrom(from) = select
      val tablesByName: Map[String, Table] = from.collect {
        case t: Table => (t.aliasOrName, t)
      }.toMap

      systemUserTableJoin match {
        // originId is the table prefix on the side of the system user join's condition that does
        // not name the join target. If no Table in the From has that identifier, the select is
        // returned unchanged.
        case JoinParts(originId, _) =>
          tablesByName
            .get(originId)
            .fold(select)(originTable => removeSuperfluousOrigin(select, tablesByName, systemUserTableJoin)(originTable))
        case _ => select
      }

    }

    /**
     * Looks for a join whose non-target side names a known table of the same name as its own
     * target, where that target is the origin table of the system user join. In other words, it is
     * a self-join onto that origin.
     */
    private def removeSuperfluousOrigin(select: Select, tablesByName: Map[String, Table], systemUserTableJoin: Join)
                                       (originTable: Table): Select = {
      val Select.WithFrom(from) = select
      val superfluousJoin: Option[Join] =
        from.joins.find {
          case originJoin@JoinParts(tableId, target)
            if tablesByName.contains(tableId) =>
            tablesByName(tableId).name == target.name &&
              target == originTable
          case _ => false
        }
      superfluousJoin.fold(select)(
        superfluousJoin =>
          removeJoin(
            select,
            systemUserTableJoin
          )(superfluousJoin)
      )
    }

    /**
     * sourceTable is the prefix on the non-target side of the superfluous join.
     * sourceJoinAttribute is the attribute on the non-target side of the system user join. The
     * system user join is then re-pointed to equate its target side with
     * sourceTable.sourceJoinAttribute, so it no longer depends on the dropped join.
     */
    private def removeJoin(select: Select, systemUserTableJoin: Join)(superfluousJoin: Join): Select = {

      val JoinConditions(Attr(aliasAttrRegEx(sourceTable, _)), _) = superfluousJoin
      val JoinConditions(Attr(aliasAttrRegEx(_, sourceJoinAttribute)), targetCondition) = systemUserTableJoin
      select match {
        // The superfluous join came from this same From, so the guard holds for the call from
        // removeSuperfluousOrigin.
        case Select.WithFrom(from@From(_, joins)) if joins.contains(superfluousJoin) =>
          val newJoins =
            joins.flatMap {
              case join if join == superfluousJoin =>
                None
              case join if join == systemUserTableJoin =>
                Some(systemUserTableJoin.copy(
                  condition = Some(EqualTo(
                    targetCondition,
                    Attr(sourceTable + "." + sourceJoinAttribute)
                  ))
                ))
              case join =>
                Some(join)
            }
          select.from(from.copy(joins = newJoins))
      }
    }

    object SystemUserReference {
      private val systemUserIdRef = "(?i)system.userid".r

      /**
       * A Boolean unapply lets the object act as a pure test in patterns. Only the part after the
       * last separator is compared.
       */
      def unapply(attr: Attr): Boolean = attr match {
        case Attr(aliasAttrRegEx(_, systemUserIdRef())) => true
        case _ => false
      }
    }

    object SystemUserSimpleAssociation {
      private val systemChangedBy = "(?i)system.changedby".r
      private val systemOwner = "(?i)system.owner".r

      def unapply(attr: Attr): Boolean = attr match {
        case Attr(aliasAttrRegEx(_, systemChangedBy())) => true
        case Attr(aliasAttrRegEx(_, systemOwner())) => true
        case _ => false
      }
    }
  }

  object JoinParts {
    /**
     * Yields the table identifier on the side of an equality condition that does not refer to the
     * joined Table, together with that Table. Joins to subqueries, and joins without a usable
     * EqualTo, give None.
     */
    def unapply(join: Join): Option[(String, Table)] = join match {
      case Join(_, tableOnRightSide@Table(tableName, _), _) =>
        JoinConditions.unapply(join).map { case (left, _) =>
          val relation = JoinConditions.extractRelation(left)
          (relation, tableOnRightSide)
        }
      case _ => None
    }
  }

  object JoinConditions {

    /**
     * Example: "p.name" gives "p". A non-Attr expression, or an Attr name without a dot or slash,
     * gives the empty string.
     */
    def extractRelation(expr: Expression): String = expr match {
      case Attr(aliasAttrRegEx(tableIdentifier, _)) => tableIdentifier
      case _ => ""
    }

    // Orders the condition so that the side referring to the join target comes second
    private def findConditions(target: Table, left: Expression, right: Expression): Option[(Expression, Expression)] = {
      val targetIdentifier = target.aliasOrName
      val leftRelation = extractRelation(left)
      val rightRelation = extractRelation(right)
      // If both sides name the target, the left one is checked first, so the result is (right,
      // left). If neither names it, the join yields None.
      if (leftRelation == targetIdentifier) {
        Some(right, left)
      } else if (rightRelation == targetIdentifier) {
        Some(left, right)
      } else {
        None
      }
    }

    def unapply(join: Join): Option[(Expression, Expression)] = {
      join match {
        // Only EqualTo conditions on Table targets are recognised; And-combined conditions or
        // missing conditions give None.
        case Join(_, targetTable: Table, Some(EqualTo(left, right))) =>
          findConditions(targetTable, left, right)
        case _ => None
      }
    }
  }

  /** Replaces subqueries selecting a single MIN of an attribute inside an ORDER BY clause by an incomparable literal.
    */
  class OrderbySubqueryRemover extends Rule[QueryPlan] {

    private val OrderByClause = ContextHas {
      case _: OrderBy => true
    }

    override def apply(plan: QueryPlan): QueryPlan = {
      plan.transform.withContext {
        // Only an ORDER BY subquery whose single projection is an aliased MIN over an attribute is
        // replaced. Other ORDER BY subqueries stay.
        case In(sq@SubqueryExpr(Select.Projections(Alias(Min(_: Attr, _), _) :: Nil)), OrderByClause()) =>
          Literal("SubqueryOrderByIsIncomparable")
      }
    }
  }

  /** Replaces EXISTS subqueries outside of CASE expressions by an incomparable equality.
    */
  class ExistsSubqueryRemover extends Rule[QueryPlan] {
    override def apply(plan: QueryPlan): QueryPlan = {

      val NotInCase = ContextHasNot {
        case _: Case => true
      }

      plan.transform.withContext {
        // EXISTS inside any enclosing Case is kept; elsewhere it becomes an equality of two
        // different literals.
        case In(exists@Exists(_: SubqueryExpr), NotInCase()) =>
          EqualTo(left = Literal("ExistSubqueryLeadsTo"), right = Literal("IncomparableResults"))
      }
    }
  }

  /** Flattens nested And / Or expressions into a single level.
    * "a && (b && c)" becomes "a && b && c"
    */
  class CorrectAndOrNesting extends Rule[QueryPlan] {
    /**
     * The implicit ClassTag makes the type test case operator: A a real runtime check despite
     * erasure. Example: And(a, And(b, c)) gives a, b, c, while an Or operand inside an And stays a
     * single entry.
     */
    def flattenParticipants[A <: LogicalOperator](opClass: Class[A], predicates: Predicate*)
                                                 (implicit classTag: ClassTag[A]): List[Predicate] = {
      predicates.flatMap {
        // Flatten nested And/Or to single level of And/Or
        case operator: A => flattenParticipants(opClass, operator.operands: _*)
        case predicate => List(predicate)
      }.toList
    }

    override def apply(plan: QueryPlan): QueryPlan = plan transform {
      case a: And => And.attemptApply(flattenParticipants(classOf[And], a.operands: _*))

      case o: Or => Or.attemptApply(flattenParticipants(classOf[Or], o.operands: _*))
    }
  }

}

object SelectNormalizer {

  /**
   * The first group is greedy and the second allows no dots, so the split is at the last
   * separator. Examples: "a.b.c" gives ("a.b", "c") and "a/b" gives ("a", "b"). A name with no
   * separator does not match.
   */
  val aliasAttrRegEx = """(.+)[\./]([^\.]+)""".r

  /**
   * Example with currentAlias AGGR1 and newIdentifier AGGR_QUERY: "AGGR1.total" becomes
   * "AGGR_QUERY.total", "x.AGGR1" becomes "x.AGGR_QUERY", and a bare "AGGR1" becomes "AGGR_QUERY".
   * Tables and subqueries aliased or named AGGR1 receive newAlias. The last case calls
   * newAlias.get, so newAlias must be Some whenever an aliased subquery expression with
   * currentAlias is referenced.
   */
  def replaceAliases(plan: QueryPlan
                     , currentAlias: String
                     , newIdentifier: String
                     , newAlias: Option[String]): QueryPlan =
    plan.transform.withContext {
      case In(attr@Attr(aliasAttrRegEx(`currentAlias`, name)), AnyContext()) => Attr(newIdentifier + "." + name)
      case In(attr@Attr(aliasAttrRegEx(currentIdentifier, `currentAlias`)), AnyContext()) => Attr(currentIdentifier + "." + newIdentifier)
      case In(attr@Attr(`currentAlias`), AnyContext()) => Attr(newIdentifier)
      case In(table@Table(_, Some(`currentAlias`)), AnyContext()) => Table(table.name, newAlias)
      case In(table@Table(`currentAlias`, None), AnyContext()) => Table(table.name, newAlias)
      case In(subquery@Subquery(_, Some(`currentAlias`)), AnyContext()) => Subquery(subquery.select, newAlias)
      case In(alias@Alias(_: SubqueryExpr, `currentAlias`), NearestPlanHasSubQueryExprAliasRef()) => Alias(SubqueryExpr(alias.child.asInstanceOf[SubqueryExpr].select), newAlias.get)
    }

  /**
   * Old queries run the full rule list; new queries get NoOpRule in place of every rule wrapped by
   * onlyForOldQueries.
   */
  def normalizeOldQuery(plan: QueryPlan): QueryPlan = new SelectNormalizer(oldQuery = true).execute(plan)

  def normalizeNewQuery(plan: QueryPlan): QueryPlan = new SelectNormalizer(oldQuery = false).execute(plan)

  // Checks whether the nearest plan references an alias of a subquery expression in the context
  private object NearestPlanHasSubQueryExprAliasRef {
    /**
     * Collects the alias names of subquery expressions from every context node; the collection is
     * lazy, so it runs only once an Attr is actually met. The last node of the context list is
     * then searched for an Attr whose prefix, last segment or whole name is one of those aliases.
     * An empty context gives false.
     */
    def unapply(context: List[TreeNode]): Boolean = {
      lazy val allSubQueryExprAliases =
        context.flatMap(_.collect { case Alias(_: SubqueryExpr, aliasName) => aliasName })

      context.lastOption exists {
        _ exists {
          case Attr(aliasAttrRegEx(referenceOrTableName, referenceOrAttribute)) =>
            (allSubQueryExprAliases contains referenceOrTableName) || (allSubQueryExprAliases contains referenceOrAttribute)
          // Reached only by names without a separator, because qualified names were already
          // handled by the case above.
          case Attr(name) => allSubQueryExprAliases contains name
          case _ => false
        }
      }
    }
  }

}
