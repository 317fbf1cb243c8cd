/*
 * Recognises and rewrites query-plan patterns built around IN subqueries on the ID attribute. The
 * main rewrite walks a Select, finds predicates of the form alias.ID IN (single-table subquery
 * aliased with an exist_ prefix), and puts the subquery's own filter in their place, with its
 * attribute names re-prefixed to the main alias. Private extractors take the pattern apart in
 * layers: first the left ID attribute, then the subquery's shape, then a leading ID join
 * condition. Separate matchers detect correlated IN subqueries and aliases whose names carry the
 * __sec_ prefix.
 */
package com.dravivo.datastorage.handler

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{From, Select, Table, Where}

package object normalizer {
  type MainTableAlias = String
  type SubQueryAlias = String
  type SubQueryTableName = String
  private val ID = Model.IdAttributeName

  /**
   * Replaces security subqueries on a single table, without joins, by their constraint
   * rewritten onto the alias of the main table.
   */
  object OldSecurityConstraintSubqueryWithoutJoins {

    /**
     * A subquery is replaced only when its table name equals the given table's name or the main
     * alias itself.
     */
    def apply(select: Select, table: Table): Select = {
      select.transform() {
        case SecuritySubqueryExtractor(mainAlias,
        SecuritySubqueryWithoutJoinsConstraint(constraint, subTable, subAlias))
          if table.name == subTable || mainAlias == subTable =>
          constraintWithProperAlias(constraint, subAlias, mainAlias)
      }
    }

    /**
     * Aliases around matching attributes are unwrapped first, so the rename pass then sees bare
     * attributes. Example: subAlias "exist_1", mainAlias "t", attribute "exist_1.owner" drops 8
     * characters and becomes "t.owner".
     */
    private def constraintWithProperAlias(constraint: Expression,
                                          subAlias: SubQueryAlias,
                                          mainAlias: MainTableAlias): Expression = {
      constraint
        .transform() {
          case Alias(attr: Attr, _) if attr.name.startsWith(subAlias) => attr
        }
        .transform() {
          case attr: Attr if attr.name.startsWith(subAlias) =>
            Attr(s"$mainAlias.${attr.name.drop(subAlias.length + 1)}")
        }
    }

    private object SecuritySubqueryWithoutJoinsConstraint {
      private val constraintAliasPrefix = "exist_"

      def unapply(subquery: SubqueryExpr): Option[(Expression, SubQueryTableName, SubQueryAlias)] = {
        subquery.select match {
          case SingleTableSelectWithWhere(tableName, Some(alias), predicate)
            if alias.startsWith(constraintAliasPrefix) => {
            // A leading join condition on the ID attributes is dropped from the constraint
            predicate match {
              // With alias "exist_1", a predicate And(exist_1.ID = x.ID :: rest) keeps only
              // And.attemptApply(rest); if the first conjunct has any other shape, the whole
              // predicate is kept.
              case And(EqualTo(Attr(a), Attr(b)) :: constraints)
                if a == s"$alias.$ID" && b.endsWith(s".$ID") =>
                Some(And.attemptApply(constraints), tableName, alias)
              case other => Some(other, tableName, alias)
            }
          }
          case _ => None
        }
      }

      private object SingleTableSelectWithWhere {

        def unapply(select: Select): Option[(SubQueryTableName,
          Option[SubQueryAlias],
          Predicate)] = {
          select match {
            // The FROM must hold exactly one table and no joins, and a WHERE is required; a
            // missing alias is passed on as None, which the caller rejects.
            case Select.WithFrom.AndWhere(From(List(Table(table, alias)), Nil), Where(condition)) =>
              Some((table, alias, condition))
            case _ => None
          }
        }
      }

    }
  }

  /**
   * Matches an IN subquery whose condition refers to the left-hand expression.
   */
  object CorrelatedInSubqueryExpression {

    /**
     * True only when the subquery projects a single attribute from a single table and some part of
     * its WHERE condition equals the left-hand expression.
     */
    def unapply(inSubquery: InSubquery): Boolean = {
      inSubquery match {
        case InSubquery(expr, subquery: SubqueryExpr) =>
          val condition = SubqueryCondition.unapply(subquery)
          if (condition.isDefined) {
            condition.get.exists(_ == expr)
          } else {
            false
          }
        case _ => false
      }
    }

    private object SubqueryCondition {

      def unapply(subquery: SubqueryExpr): Option[Predicate] = {
        subquery.select match {
          case Select.Projections.WithFrom.AndWhere(List(_: expressions.Attribute),
          From(List(_: Table), _), Where(condition)) => Some(condition)
          case _ => None
        }
      }

    }
  }

  /**
   * Matches an IN subquery on the ID attribute of an alias, yielding that alias and the subquery.
   */
  private object SecuritySubqueryExtractor {

    def unapply(expr: Expression):Option[(MainTableAlias, SubqueryExpr)] = expr match {
        // Drops the ID name plus its dot, so "t.ID" yields the main alias "t".
        case InSubquery(Attr(leftAttr), subquery: SubqueryExpr) if leftAttr.endsWith(s".$ID") =>
          Some((leftAttr.dropRight(ID.length + 1), subquery))
        case _ => None
    }
  }

  private val securityAliasPrefix = "__sec_"

  object SecurityCaseExpression {
    /**
     * Only aliases named with the __sec_ prefix match, and they yield the expression they wrap.
     */
    def unapply(alias: Alias): Option[Expression] = alias match {
      case Alias(expr, name) if name.startsWith(securityAliasPrefix) => Some(expr)
      case _ => None
    }
  }

}
