/*
 * Renders the integration model's expression tree as an OData filter string through a type class,
 * where None means some node cannot be expressed. expressionToODataImpl sends each node to a
 * private renderer. Each renderer recurses through the toODataResult syntax, and a None from any
 * child stops the whole result in the Option for-comprehensions.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.data.odata.ToODataResult.ODataResult
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.UnaryOperations._
import com.dravivo.integration.model.odata.BinaryOperations._

//noinspection ScalaWeakerAccess
object ToODataResult {
  type ODataResult = Option[String]

  def apply[A](implicit toODataResult: ToODataResult[A]): ToODataResult[A] = toODataResult

  implicit class ToODataResultOps[A: ToODataResult](a: A) {
    def toODataResult: ODataResult = ToODataResult[A].toODataResult(a)
  }

}

trait ToODataResult[A] {
  def toODataResult(a: A): ODataResult
}

object ToODataImpl {

  import ToODataResult._
  import OperationToString._
  import OperationToODataString._

  implicit val expressionToODataImpl: ToODataResult[Expression] = {
    case unaryExp: UnaryExp =>
      unaryExpression(unaryExp)

    // Substring, StartsWith and EndsWith are written as function calls, not between their
    // operands. This case must come before the general BinaryExp case, which would otherwise match
    // them first.
    case binaryExp: BinaryExp if PrefixOperation.unapply(binaryExp.op).isDefined =>
      binaryPrefixExpression(binaryExp)

    case binaryExp: BinaryExp =>
      binaryInfixExpression(binaryExp)

    case navigationExp: NavigationExpression =>
      navigationExpression(navigationExp)

    // Empty expressions render as an empty string rather than None, so they do not fail the
    // enclosing result.
    case _: EmptyExp =>
      pure("")

    case expression =>
      valueExpression(expression)
  }

  implicit val navigationToODataImpl: ToODataResult[NavigationExpression] = {
    case expression: NavigationExpression =>
      navigationExpression(expression)
  }

  private def unaryExpression(expr: UnaryExp): ODataResult = for {
    left <- expr.exp.toODataResult
    op = expr.op.asString(unaryToODataString)
  } yield {
    // Not stays a parenthesised prefix with a space, so it binds to its operand. Other unary
    // operators are written as function calls around the operand.
    if (expr.op == Not) {
      s"($op $left)"
    } else {
      s"$op($left)"
    }
  }

  // Binary prefix operations have the form: operation(left, right)
  private def binaryPrefixExpression(expression: BinaryExp): ODataResult = for {
    left <- expression.left.toODataResult
    right <- expression.right.toODataResult
    op = expression.op.asString(binaryOpToODataString)
  } yield {
    s"$op($left,$right)"
  }

  // Binary in-fix operations have the form: left operation right
  private def binaryInfixExpression(expr: BinaryExp): ODataResult = for {
    left <- expr.left.toODataResult
    right <- expr.right.toODataResult
    op = expr.op.asString(binaryOpToODataString)
  } yield {
    s"($left $op $right)"
  }

  private def valueExpression(expr: Expression): ODataResult = expr match {
    case stringLiteral: StringLiteral =>
      // Single quotes are doubled for OData escaping, so O'Brien becomes 'O''Brien'.
      pure(s"'${stringLiteral.value.replace("'", "''")}'")

    case _: NullLiteral =>
      pure("null")

    // Integers go out bare, longs get an L suffix and every other number an M suffix; for example,
    // 5 typed as Long gives 5L.
    case number: Number if number.dataType == DataTypes.Integer =>
      pure(number.value)

    case number: Number if number.dataType == DataTypes.Long =>
      pure(s"${number.value}L")

    case number: Number =>
      pure(s"${number.value}M")

    case dateTime: DateTime =>
      pure(s"datetime'${dateTime.value}'")

    case _: TrueExpr =>
      pure("true")

    case _: FalseExpr =>
      pure("false")

    // Unrecognised expressions yield None, which callers pass on, so the whole filter becomes
    // None.
    case _ =>
      None
  }

  private def navigationExpression(expr: NavigationExpression): ODataResult = expr match {
    // Joins this segment's value and the rendered rest of the path with a slash.
    case e @ NavigationProperty(_, right) =>
      for {
        next <- right.toODataResult
      } yield {
        s"${e.value}/$next"
      }
    case Property(value) =>
      pure(value)
    // The lambda body is rendered recursively, and the association and variable name are placed
    // around it.
    case AnyQualified(variable: LambdaVariable, assoc, exp) =>
      for {
        next <- exp.toODataResult
      } yield {
        s"$assoc/any(${variable.name}:$next)"
      }
    case expr: NavigationExpressionContainer =>
      expr.exp.toODataResult
  }

  private def pure[T](x: T): Option[T] = Some(x)

  object PrefixOperation {
    def unapply(x: BinaryOperation): Option[BinaryOperation] = x match {
      case Substring | StartsWith | EndsWith => Some(x)
      case _ => None
    }
  }

}
