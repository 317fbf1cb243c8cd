/*
 * Defines SQL arithmetic expression nodes that take their result type from an operand and build
 * their text from the operands' own toString.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

abstract class BinaryArithmetic(symbol: String) extends BinaryExpression(symbol) {
  /**
   * The result type follows the left operand alone, so Add(intColumn, decimalColumn) reports the
   * int column's type.
   */
  override def dataType = left.dataType
}

case class UnaryMinus(child: Expression) extends UnaryExpression("-") {
  override def dataType = child.dataType
  /**
   * The child's text follows the minus sign directly, with no space or parentheses added.
   */
  override def toString = s"-$child"
}

case class Add(left: Expression, right: Expression) extends BinaryArithmetic("+") {}

case class Subtract(left: Expression, right: Expression) extends BinaryArithmetic("-") {}

case class Multiply(left: Expression, right: Expression) extends BinaryArithmetic("*") {}

case class Divide(left: Expression, right: Expression) extends BinaryArithmetic("/") {}

case class Remainder(left: Expression, right: Expression) extends BinaryArithmetic("%") {}

case class Round(child: Expression, length: Expression) extends Expression {
  override def dataType: DataTypeEnum = child.dataType

  /**
   * Both arguments render through their own toString, and the type ignores length.
   */
  override def toString: String = s"ROUND($child, $length)"
}
