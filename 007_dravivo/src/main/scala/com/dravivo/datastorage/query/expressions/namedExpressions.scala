/*
 * Named expression nodes for the query tree: unresolved attributes and stars whose type is
 * unknown, aliases that take their child's type, and references back to an alias. An
 * AliasReference keeps only a name, type and optional subquery alias, so findAlias searches a plan
 * to recover the Alias itself.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.analysis.UnresolvedStar
import com.dravivo.datastorage.oqltree.expressions.{Attribute => AttributeT, Alias => AliasT, _}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class Attr(name: String) extends AttributeT {
  override def dataType: DataType = DataTypes.Unknown

  override def toString: String = q"`$name"
}

case class Alias(child: Expression,
                 name: String) extends AliasT(child, name) {
  override def dataType: DataType = this.child.dataType

  override def toString: String = q"$child AS `${name}"

  override protected def create(c: Expression): UnaryExpression = copy(child = c)
}

object AliasReference {
  def apply(alias: Alias): AliasReference =
    apply(alias, None)

  def apply(alias: Alias, subqueryAlias: Option[String]): AliasReference =
    // Only the alias's name and type are copied; its child expression is not kept and must be
    // found again with findAlias.
    AliasReference(alias.name, alias.dataType, subqueryAlias)
}

case class AliasReference(aliasName: String,
                          dataType: DataType,
                          subqueryAlias: Option[String] = None)
  extends LeafExpression
  with NamedExpression {

  override def name: String = q"[${subqueryAlias}.]${aliasName}"

  override def toString: String = name

  /** Attempt to find the actual aliased expression (if it exists). */
  def findAlias(plan: QueryPlan): Option[Alias] = {
    def findAliasOn(queryExpr: QueryPlan): Option[Alias] = {
      queryExpr.collectFirst {
        // The backticks make this match only an Alias whose name equals aliasName instead of
        // binding a new variable, and the first match found wins.
        case a @ Alias(_, `aliasName`) => a
      }
    }

    subqueryAlias match {
      case Some(sqAliasName) =>
        // With a subquery alias, the search covers only the select of the first Subquery with that
        // alias; if there is no such Subquery, the result is None.
        val subqueries = plan.collectFirst {
          case Subquery(select, Some(`sqAliasName`)) => select
        }

        subqueries.flatMap(findAliasOn)
      case None => findAliasOn(plan)
    }
  }
}

object Star {
  def apply(table: String): Star = new Star(Some(table))
}

case class Star(table: Option[String] = None) extends UnresolvedStar(table) {
  override def dataType: DataType = DataTypes.Unknown

  override def toString: String = q"[`${table}.]*"
}
