package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.connectionbus.ConnectionBusConstants._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Table
import com.dravivo.datastorage.query.plans.logical.{From, Select, Where}
import com.dravivo.datastorage.oqltree.expressions.Expression

package object normalizer {

  /**
    * Matches the expression and extracts the constraint of a subquery that is used to
    * determine whether to show the value or not because of security.
    *
    * The expression should look like this:
    *
    * `x`.ID IN (SELECT ... FROM `table` AS `exist_...` WHERE `constraint`)
    *
    * Extracts: the alias of the subquery table and `constraint`
    */
  object SecurityConstraintExpression {
    def unapply(expression: Expression): Option[(String, Expression)] = {
      expression match {
        case SecuritySubqueryExtractor(SecuritySubqueryConstraint(subQueryAlias, constraintExpression)) => Some((subQueryAlias, constraintExpression))
        case _ => None
      }
    }

    private object SecuritySubqueryExtractor {
      def unapply(expr: Expression): Option[Subquery] = {
        expr match {
          case InSubquery(Attr(id), subQuery) if id.endsWith(s".$ID") => Some(subQuery)
          case _ => None
        }
      }
    }

    private object SecuritySubqueryConstraint {
      private val constraintAliasPrefix = "exist_"

      def unapply(subquery: Subquery): Option[(String, Expression)] = {
        // collect on the Option gives None unless the child is a Select over a single table with a
        // Where and an alias starting with "exist_".
        subquery.child collect {
          case Select(_, Some(SingleTableWithWhereClause(Some(subQueryAlias), constraintExpression)))
            if subQueryAlias.startsWith(constraintAliasPrefix) =>
            constraintExpression match {
              case And(EqualTo(Attr(l), Attr(r)), rightChild) =>
                // Drops a leading join on IDs only when its left side is this subquery's own alias
                // with the ID constant and its right side is another alias's ID. For example,
                // exist_1.ID = x.ID AND c yields c. Any other first conjunct keeps the whole
                // constraint.
                if (l == s"$subQueryAlias.$ID" && r.endsWith(s".$ID")) {
                  // join condition on the ids: keep only the right part
                  (subQueryAlias, rightChild)
                } else {
                  (subQueryAlias, constraintExpression)
                }
              case _ => (subQueryAlias, constraintExpression)
            }
        }
      }

      private object SingleTableWithWhereClause {
        def unapply(from: From): Option[(Option[String], Predicate)] = {
          from match {
            // Matches only one table and a Where whose second part is None.
            case From(List(Table(_, alias)), Some(Where(constraintExpression, None))) => Some((alias, constraintExpression))
            case _ => None
          }
        }
      }

    }
  }

  /**
    * Matches the CASE expression that is used to determine whether to show the value or not because of security.
    *
    * The CASE should look like this:
    *
    * CASE
    *   WHEN `expression` THEN TRUE
    *   ELSE FALSE
    * END
    *
    * Extracts: `expression`
    */
  object SecurityCaseExpression {
    private val securityAliasPrefix = "__sec_"

    def unapply(alias: Alias): Option[(Expression, String, String)] = {
      if (alias.name.startsWith(securityAliasPrefix)) {
        alias.child match {
          // The result is the constraint, the subquery alias and the outer alias name.
          case SecurityCaseWithSingleWhen(SecurityConstraintExpression(subAlias, expression)) => Some((expression, subAlias, alias.name))
          case _ => None
        }
      } else {
        None
      }
    }

    private object SecurityCaseWithSingleWhen {
      def unapply(caseExpr: Case): Option[Expression] = {
        caseExpr match {
          // Needs no CASE operand, exactly one WHEN returning true, and an ELSE of false. Any
          // other shape yields None.
          case Case(None, List(When(when, Literal(true))), Some(Literal(false))) => Some(when)
          case _ => None
        }
      }
    }

  }

}
