/*
 * Turns an OData filter expression tree into query text by recursive pattern matching, with the
 * version given at construction choosing how functions and literals are written. Cases are tried
 * in order, so the version-guarded cases must stay above the general ones.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.OperationToString.OperationAsString
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.BinaryOperations.{EndsWith, StartsWith, Substring}
import com.dravivo.integration.model.odata.UnaryOperations.Not
import com.dravivo.integration.model.rest.ModelODataVersion

/**
 * Writes an expression of the OData syntax tree as the query option text of the OData version:
 * OData 2 and 3 write typed literals (5L, 1.5M, datetime'...') and substringof, OData 4 plain
 * numbers, plain date-times and contains.
 */
class PrettyPrinter(version: ModelODataVersion) {

  private val isV4 = version == ModelODataVersion.ODATA4

  def prettyPrint(expression: Expression): String = expression match {
    case UnaryExp(Not, exp) => s"(not ${prettyPrint(exp)})"
    case UnaryExp(op, exp) => s"${op.asString}(${prettyPrint(exp)})"
    // OData 4 has no substringof, so contains takes the arguments swapped: the left operand is the
    // text searched for, the right the text searched in.
    case BinaryExp(Substring, left, right) if isV4 => s"contains(${prettyPrint(right)},${prettyPrint(left)})"
    case BinaryExp(op @ (Substring | StartsWith | EndsWith), left, right) => s"${op.asString}(${prettyPrint(left)},${prettyPrint(right)})"
    case BinaryExp(op, left, right) => s"(${prettyPrint(left)} ${op.asString} ${prettyPrint(right)})"
    case NavigationProperty(value, navigation) => s"$value/${prettyPrint(navigation)}"
    case p: Property => p.name
    case AnyQualified(variable, association, exp) => s"$association/any(${variable.name}:${prettyPrint(exp)})"
    case NavigationExpressionContainer(exp) => prettyPrint(exp)
    // Single quotes are doubled, so O'Neil becomes 'O''Neil'.
    case StringLiteral(value) => s"'${value.replace("'", "''")}'"
    case NullLiteral => "null"
    case TrueExpr | BooleanLiteral(true) => "true"
    case FalseExpr | BooleanLiteral(false) => "false"
    // Before OData 4, a Long gets an L suffix (5 becomes 5L) and any other non-Integer number an M
    // suffix (1.5 becomes 1.5M).
    case number: Number if isV4 || number.dataType == DataTypes.Integer => number.value
    case number: Number if number.dataType == DataTypes.Long => s"${number.value}L"
    case number: Number => s"${number.value}M"
    case DateTime(value) => if (isV4) value else s"datetime'$value'"
    case EmptyExp => ""
    // Expressions outside these cases fail instead of yielding partial text.
    case other => throw new IllegalArgumentException(s"The expression $other has no OData form.")
  }
}
