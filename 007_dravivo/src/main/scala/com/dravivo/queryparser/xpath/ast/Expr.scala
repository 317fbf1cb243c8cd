package com.dravivo.queryparser.xpath.ast

import com.dravivo.basis.connectionbus.requests.AggregateFunction

import scala.collection.JavaConverters._

/**
  * Abstract representation of a (Mx) XPath query:
  * it can (optionally) be an aggregated query over path such count over //System.User
  */
final case class MxPathQuery(aggregateFunction: Option[AggregateFunction], pathExpr: PathExpr) {
  override def toString: String =
    // Wraps the path in the aggregate's name when there is one, e.g. count over System.User
    // renders as count(//System.User); with None it is just //System.User.
    aggregateFunction.foldRight("//" + pathExpr) { (f, acc) =>
      f + "(" + acc + ")"
    }
}

/** Path expression, for example: //System.User[1]/@Name='M' */
final case class PathExpr(
    identifier: String, // //Module.Entity
    expressions: List[Expr], // Zero or more predicates (expressions within [ ] brackets)
    subpath: Option[PathExpr] // Optional sub path
) extends Expr {

  def withSubpath(newSubpath: PathExpr) = copy(subpath = Some(newSubpath))

  def getExpressions: java.util.List[Expr] = expressions.asJava

  /**
   * Only the predicates are searched; the subpath is not inspected.
   */
  override def containsMathExpr: Boolean = expressions.exists(_.containsMathExpr)

  override def toString: String = {
    val expressionString = expressions.map { e =>
      "[" + e + "]"
    }.mkString
    val subpathString = subpath.fold("")("/" + _.toString)
    identifier + expressionString + subpathString
  }
}

private object MathOperators {
  /**
   * Matched by exact string, so both symbol and word forms are listed.
   */
  private val mathOperators = Set("+", "-", "*", ":", "div", "mod")
  def contains(op: String) = mathOperators.contains(op)
}

/** Binary operator expression, for example: n-1 */
final case class BinaryExpr(operator: String, lhs: Expr, rhs: Expr) extends Expr {

  override def containsMathExpr: Boolean =
    MathOperators.contains(operator) || lhs.containsMathExpr || rhs.containsMathExpr

  override def toString: String = lhs + " " + operator + " " + rhs
}

/** Unary minus expression, for example: -1 */
final case class UnaryExpr(expr: Expr) extends Expr {
  /**
   * A unary minus does not count as math by itself; only its operand decides.
   */
  override def containsMathExpr: Boolean = expr.containsMathExpr
  override def toString: String          = "-" + expr
}

/** Literal value (number or string) */
final case class LiteralExpr(value: Any) extends Expr {
  override def containsMathExpr: Boolean = false

  override def toString: String = value match {
    // Strings are wrapped in single quotes; other values go through String.valueOf, so null prints
    // as null.
    case s: String => s"'$s'"
    case other     => String.valueOf(other)
  }
}

/** Function call expression, for example: substring('12345',1.5,2.6) */
final case class FunctionCallExpr(functionName: String, parameters: List[Expr]) extends Expr {

  def getParameters: java.util.List[Expr] = parameters.asJava

  override def containsMathExpr: Boolean = parameters.exists(_.containsMathExpr)

  override def toString: String = parameters.map(_.toString).mkString(functionName + "(", ", ", ")")

}

/** Variable reference, rendered with a leading $ */
final case class VariableExpr(variableName: String) extends Expr {
  override def containsMathExpr: Boolean = false
  /**
   * The doubled $ renders one literal dollar sign, so variable x prints as $x.
   */
  override def toString: String          = s"$$$variableName"
}

/** Any XPath expression */
sealed trait Expr {
  def containsMathExpr: Boolean
}
