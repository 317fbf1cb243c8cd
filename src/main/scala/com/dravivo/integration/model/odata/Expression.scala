package com.dravivo.integration.model.odata

import com.dravivo.datastorage.oqltree.types.DataType

/**
 * The OData syntax tree: a parsed $filter, $select, $orderby, $expand, $top, $skip and count option,
 * and the key predicates of a resource path.
 */
trait Expression

case object EmptyExp extends Expression

final case class BinaryExp(op: BinaryOperations.BinaryOperation, left: Expression, right: Expression) extends Expression

final case class UnaryExp(op: UnaryOperations.UnaryOperation, exp: Expression) extends Expression

// literals

/**
 * value is the number as written (without a type suffix); dataType is the type the literal was
 * read as (Integer, Long or Decimal).
 */
final case class Number(value: String, dataType: DataType) extends Expression

object Number {
  // matched on its text only: Number(text)
  def unapply(number: Number): Some[String] = Some(number.value)
}

/**
 * value holds the text with doubled quotes already collapsed by the parser.
 */
final case class StringLiteral(value: String) extends Expression {
  def unescapedValue: String = value
}

final case class DateTime(value: String) extends Expression

final case class BooleanLiteral(value: Boolean) extends Expression

case object NullLiteral extends Expression

case object TrueExpr extends Expression

case object FalseExpr extends Expression

// navigation

trait NavigationExpression extends Expression

sealed trait SelectItem extends Expression

/**
 * A property by its exposed name. aliasOrName names the query table the property belongs to, where
 * the tree is built from an OQL query.
 */
final case class Property(name: String, aliasOrName: Option[String] = None) extends NavigationExpression with SelectItem {
  def value: String = name
}

object Property {
  // matched on its name only: Property(name)
  def unapply(property: Property): Some[String] = Some(property.name)
}

final case class NavigationPropertySelectItem(navigationProperty: Property, subSelect: Option[SelectItem]) extends SelectItem

/** value/navigation, e.g. Customer/Name. */
final case class NavigationProperty(value: String, navigation: NavigationExpression) extends NavigationExpression

final case class LambdaVariable(name: String)

/** any(variable: expression) on the collection reached by the preceding navigation steps. */
final case class Any(variable: LambdaVariable, expression: Expression) extends NavigationExpression

/** association/any(variable: expression). */
final case class AnyQualified(variable: LambdaVariable, association: String, expression: Expression) extends NavigationExpression

/** An expression that stands where a navigation is expected (a condition merged into a navigation). */
final case class NavigationExpressionContainer(exp: Expression) extends NavigationExpression

// query options

final case class Filter(expression: Expression) extends Expression

final case class Select(selectClause: Seq[SelectItem]) extends Expression

final case class OrderByItem(property: NavigationExpression, ascending: Boolean) extends Expression

final case class OrderByList(orderByItems: Seq[OrderByItem]) extends Expression

final case class Top(p: Long) extends Expression

final case class Skip(p: Long) extends Expression

final case class InlineCount(value: Boolean) extends Expression

final case class Expand(items: Seq[Expand.Item]) extends Expression {
  def expandItems: Seq[Expand.Item] = items
}

object Expand {

  final case class Path(propertyPath: Seq[Property])

  sealed trait ExpandOption

  final case class NestedSelect(select: Select) extends ExpandOption

  final case class NestedExpand(expand: Expand) extends ExpandOption

  final case class Item(path: Path, expandOptions: List[ExpandOption] = Nil) {
    def propertyPath: Seq[Property] = path.propertyPath
  }
}

/**
 * The query options of a request; an option not given is None.
 */
final case class QueryOperations(select: Option[Select] = None,
                                 filter: Option[Filter] = None,
                                 orderBy: Option[OrderByList] = None,
                                 expand: Option[Expand] = None,
                                 top: Option[Top] = None,
                                 skip: Option[Skip] = None,
                                 inlineCount: Option[InlineCount] = None)

object QueryOperations {
  /**
   * The options as a query to a consumed service names them: sort is $orderby; paging and search
   * are options that no such query sends (always None).
   */
  def apply(filter: Option[Filter], paging: None.type, select: Option[Select], sort: Option[OrderByList],
            top: Option[Top], skip: Option[Skip], search: None.type): QueryOperations =
    new QueryOperations(select = select, filter = filter, orderBy = sort, top = top, skip = skip)
}

/** One step of a resource path: Orders(5) gives name Orders and key predicate 5. */
final case class ResourcePathStep(name: String, keyPredicate: Expression)
