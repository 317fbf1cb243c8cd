/*
 * Turns each predicate of the query tree into a legacy where clause item through one recursive
 * match. Logical operators become where clauses that hold their converted operands, and
 * comparisons become where terms whose sides go through the expression conversion. Sub queries go
 * through the select conversion; both conversions come through the self type. A predicate that no
 * case matches throws a ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.associations.DependsOn
import com.dravivo.datastorage.query.expressions

import scala.jdk.CollectionConverters._

/**
 * Converts the predicates of the query tree into legacy where clause items.
 */
trait OqlTreePredicateConverter {
  this: ConverterHelper with OqlTreeConverter =>

  import WhereClause.WhereClauseOperatorType
  import WhereTerm.WhereTermOperatorType

  def convert(predicate: expressions.Predicate): WhereClauseItem = predicate match {
    // Negation wraps the converted child in a one-item AND clause marked as denied, so NOT(a = 1)
    // gives a denied AND clause that holds a = 1. IS NOT NULL is likewise the IS NULL term with
    // the deny flag set.
    case expressions.Not(child) =>
      new WhereClause(WhereClauseOperatorType.AND).setDeny(true).addItem(convert(child))
    case p: expressions.And => logical(WhereClauseOperatorType.AND, p.operands)
    case p: expressions.Or => logical(WhereClauseOperatorType.OR, p.operands)
    case expressions.EqualTo(l, r) => term(WhereTermOperatorType.EQUAL, l, r)
    case expressions.UnequalTo(l, r) => term(WhereTermOperatorType.NOT_EQUAL, l, r)
    case expressions.LessThan(l, r) => term(WhereTermOperatorType.LESS, l, r)
    case expressions.LessThanOrEqual(l, r) => term(WhereTermOperatorType.LESS_OR_EQUAL, l, r)
    case expressions.GreaterThan(l, r) => term(WhereTermOperatorType.GREATER, l, r)
    case expressions.GreaterThanOrEqual(l, r) => term(WhereTermOperatorType.GREATER_OR_EQUAL, l, r)
    case expressions.Like(l, r) => term(WhereTermOperatorType.LIKE, l, r)
    case expressions.In(value, list) =>
      // Each list element is expanded by inValues and the results are flattened. For example,
      // In(x, [p]) with p bound to the collection 1, 2, 3 gives three values.
      new WhereTerm(WhereTermOperatorType.IN, convert(value), new ValueSequence[Value](list.flatMap(inValues).asJava))
    case expressions.InSubquery(child, subquery) =>
      new WhereTerm(WhereTermOperatorType.IN, convert(child), convert(subquery))
    case expressions.Exists(subquery) =>
      // EXISTS has no left side; the sub query is its only operand.
      new WhereTerm(WhereTermOperatorType.EXIST).setRightElementField(convert(subquery))
    case expressions.IsNull(child) => new WhereTerm(WhereTermOperatorType.IS, convert(child), ValueNull.getInstance())
    case expressions.IsNotNull(child) =>
      new WhereTerm(WhereTermOperatorType.IS, convert(child), ValueNull.getInstance()).setDeny(true)
    case expressions.Between(value, begin, end) =>
      new WhereTerm(WhereTermOperatorType.BETWEEN, convert(value),
        new ValueSequence[Value](List(toValue(begin), toValue(end)).asJava))
    // A plain expression as a condition holds when it is true.
    case expressions.Check(child) => new WhereTerm(WhereTermOperatorType.EQUAL, convert(child), ValueBoolean.getInstanceTrue())
    // The condition of a dependent query on the ids of the query it depends on: a term without a right side, which
    // SelectQuery.setDependentIdValueSequence completes with the ids (OqlTreeConverter hands it to the query).
    case d: DependsOn => new WhereTerm(WhereTermOperatorType.IN).setLeftElementField(convert(d.attribute))
    case other => throw new ConnectionBusRuntimeException(s"Unsupported condition in query: $other")
  }

  private def term(operator: WhereTermOperatorType, left: Expression, right: Expression): WhereTerm =
    new WhereTerm(operator, convert(left), convert(right))

  /**
   * Operands are added in their order, and an empty operand list gives a clause with no items.
   */
  private def logical(operator: WhereClauseOperatorType, operands: List[expressions.Predicate]): WhereClause = {
    val clause = new WhereClause(operator)
    operands.foreach(p => clause.addItem(convert(p)))
    clause
  }

  /**
   * The values of an IN list; a parameter given a collection stands for each of its values.
   */
  private def inValues(expr: Expression): List[Value] = expr match {
    case expressions.ResolvedNamedParameter(name, values: java.util.Collection[_]) =>
      // Each element becomes its own unknown value under the parameter's name. This holds for Java
      // collections here and for Scala iterables in the next case.
      values.asScala.toList.map(v => new ValueUnknown(name).setParameterValue(v))
    case expressions.ResolvedNamedParameter(name, values: Iterable[_]) =>
      values.toList.map(v => new ValueUnknown(name).setParameterValue(v))
    case expressions.AnonymousParameter(values: java.util.Collection[_]) =>
      values.asScala.toList.map(v => ValueUnknown.getInstanceWithValue(v))
    // Anything else, including an anonymous parameter that holds no Java collection, becomes a
    // single value.
    case other => List(toValue(other))
  }

  /**
   * A converted expression that is a column but not a value, such as an attribute or a function,
   * is rejected.
   */
  private def toValue(expr: Expression): Value = convert(expr) match {
    case value: Value => value
    case other => throw new ConnectionBusRuntimeException(s"Only values can be listed here, not $other")
  }
}
