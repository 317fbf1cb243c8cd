/*
 * Rewrites a logical plan so that security constraints refer to real table names instead of query
 * aliases. The executor runs two batches to fixed point: the first walks Table nodes, including
 * those inside EXISTS and IN subqueries in Select, Where and GroupBy expressions, and records each
 * alias in a mutable map. The second turns SecurityCaseExpression into an aliased true/false CASE
 * and unwraps SecurityConstraintExpression. Both rewrites go through replaceAlias, which reads
 * that map, so aliases must be registered first.
 */
package com.dravivo.connectionbus.retrieve.newquery.normalizer

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.plans.logical.LogicalPlan
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.query.expressions.{Alias, Attr, Case, Exists, InSubquery, Literal, When}
import com.dravivo.datastorage.query.plans.Table
import com.dravivo.datastorage.query.plans.logical.{GroupBy, Select, Where}
import com.dravivo.logging.ILogNode

import scala.collection.mutable

class SelectNormalizer extends RuleExecutor[LogicalPlan] {
  /**
   * The order of the batches matters: NormalizeConstraints looks aliases up in the map that
   * RegisterAliases fills.
   */
  override lazy val batches: Seq[Batch] =
    Seq(
      Batch("RegisterAliases", Seq(registerTableAliases), fixedPointStrategy),
      Batch(
        "NormalizeConstraints",
        Seq(securityCaseExpressionConstraintNormalizer, securityWhereConstraintNormalizer),
        fixedPointStrategy))

  /**
   * Both constraint rules read this rule's alias map through replaceAlias.
   */
  val registerTableAliases                       = new RegisterTableAliases //Should not be used in multiple concurrent queries
  val securityCaseExpressionConstraintNormalizer = new SecurityCaseExpressionConstraintNormalizer
  val securityWhereConstraintNormalizer          = new SecurityWhereConstraintNormalizer

  class RegisterTableAliases extends Rule[LogicalPlan] {

    private[normalizer] def tableAliases: Map[String, String] = tableAliasesMapping.toMap

    private val tableAliasesMapping: mutable.Map[String, String] = mutable.Map[String, String]()

    /**
     * For example, "a/b/orders" becomes "orders", and a name without a slash is kept as it is.
     */
    private def normalizePotentialTableLongPathName(name: String): String = {
      if (name.contains('/')) name.split('/').last else name
    }

    override def apply(plan: LogicalPlan): LogicalPlan = {

      plan resolveOperators (aliasCollector orElse {
        // We won't find Table nodes for tables in the where and select at this point so let's go find them.
        case s: Select   => s.resolveExpressions(predicateDescender); s
        case w: Where    => w.resolveExpressions(predicateDescender); w
        case gb: GroupBy => gb.resolveExpressions(predicateDescender); gb
      })

    }

    /**
     * A later table with the same alias overwrites the earlier mapping, and a table without an
     * alias adds nothing.
     */
    private val aliasCollector: PartialFunction[LogicalPlan, LogicalPlan] = {
      case ta: Table =>
        val tableName = normalizePotentialTableLongPathName(ta.name)
        ta.alias foreach { a =>
          tableAliasesMapping += (a -> tableName)
        }
        ta
    }

    /**
     * Only EXISTS and IN subqueries are searched for tables, and the expressions are returned
     * unchanged.
     */
    private val predicateDescender: PartialFunction[Expression, Expression] = {
      case e @ Exists(sq) => sq resolveOperators aliasCollector; e
      case i @ InSubquery(_, sq) =>
        sq resolveOperators aliasCollector; i
    }
  }

  class SecurityCaseExpressionConstraintNormalizer extends Rule[LogicalPlan] {

    override def apply(plan: LogicalPlan): LogicalPlan =
      plan.resolveExpressions {
        case SecurityCaseExpression(expression, queryAlias, caseAlias) =>
          val replacedAliasExpression = replaceAlias(queryAlias, expression)
          createNewCaseExpression(caseAlias, replacedAliasExpression)
      }

    /**
     * For example, constraint c with alias "x" becomes CASE WHEN c THEN true ELSE false END AS x.
     */
    def createNewCaseExpression(alias: String, constraint: Expression): Alias =
      Alias(Case(None, List(When(constraint, Literal(true))), Some(Literal(false))), alias)
  }

  class SecurityWhereConstraintNormalizer extends Rule[LogicalPlan] {

    override def apply(plan: LogicalPlan): LogicalPlan =
      plan.resolveExpressions {
        case SecurityConstraintExpression(alias, expression) => replaceAlias(alias, expression)
      }
  }

  /**
   * An alias that was never registered makes the map lookup throw NoSuchElementException. If "t"
   * maps to "orders", then Attr("t.id") becomes Attr("orders.id"), while Attr("tx.id") is left
   * alone because the prefix must include the dot.
   */
  def replaceAlias(alias: String, expression: Expression): Expression = {
    // The registered table name is looked up before the expression is traversed
    val newName = registerTableAliases.tableAliases(alias)
    expression.transform {
      case Attr(attrName) if attrName.startsWith(s"$alias.") =>
        Attr(s"$newName.${attrName.drop(alias.length + 1)}")
    }
  }
}

object SelectNormalizer {
  def normalize(plan: LogicalPlan)(implicit logger: ILogNode): LogicalPlan = {
    // A new instance is built for each call, so alias maps are never shared between plans.
    val normalizer = new SelectNormalizer()
    normalizer.execute(plan)
  }
}
