/*
 * Models SQL boolean predicates and CASE expressions as expression-tree nodes, each rendering its
 * SQL text through toString. Predicate fixes the result type to Boolean for every node that mixes
 * it in. Binary forms hand their operator symbol up to BinaryExpression, and comparisons share one
 * extra base class.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

trait Predicate extends Expression {
  /**
   * Predicates report Boolean whatever their operands are, so no type is derived from children.
   */
  override def dataType = DataTypeEnum.Boolean
}

abstract class BinaryPredicate(symbol: String) extends BinaryExpression(symbol) with Predicate

abstract class BinaryComparison(symbol: String) extends BinaryPredicate(symbol) {
}

case class Not(child: Expression) extends Predicate {
  /**
   * No parentheses are added, so Not(a) renders as "NOT " followed by the child's text unchanged.
   */
  override def toString = (s"NOT " + child)
}

case class In(value: Expression, list: Seq[Expression]) extends Predicate {
  /**
   * In(x, Seq(a, b)) renders "x IN (a, b)"; an empty list yields "x IN ()".
   */
  override def toString = s"$value IN ${list.mkString("(", ", ", ")")}"
}

case class IsNull(child: Expression) extends Predicate {
  override def toString = s"$child IS NULL"
}

case class IsNotNull(child: Expression) extends Predicate {
  override def toString = s"$child IS NOT NULL"
}

case class And(left: Expression, right: Expression) extends BinaryPredicate("AND") {

}

case class Or(left: Expression, right: Expression) extends BinaryPredicate("OR") {
}

case class EqualTo(left: Expression, right: Expression) extends BinaryComparison("=") {
}

case class LessThan(left: Expression, right: Expression) extends BinaryComparison("<") {
}

case class LessThanOrEqual(left: Expression, right: Expression) extends BinaryComparison("<=") {
}

case class GreaterThan(left: Expression, right: Expression) extends BinaryComparison(">") {
}

case class GreaterThanOrEqual(left: Expression, right: Expression) extends BinaryComparison(">=") {
}

/**
 * LIKE is grouped with the comparisons, so it shares their base and symbol passing.
 */
case class Like(left: Expression, right: Expression) extends BinaryComparison("LIKE") {
}

/**
 * When is not an Expression; it only pairs a condition with its result inside Case.
 */
case class When(when: Expression, thenDo: Expression) 

case class Case(switch:Option[Expression], whens:Seq[When], elseValue:Option[Expression]) extends Expression {
  /**
   * For example, Case(None, Seq(When(a, b)), Some(c)) renders as "CASE WHEN a THEN b ELSE c END".
   */
  override def toString = s"CASE${switch.map(" "+_).getOrElse("")}${whens.map(a => s" WHEN ${a.when} THEN ${a.thenDo}").mkString}${elseValue.map(a => s" ELSE ${a}").getOrElse("")} END"
  // the type of a CASE is taken from its first branch
  override def dataType = whens.head.thenDo.dataType
}
