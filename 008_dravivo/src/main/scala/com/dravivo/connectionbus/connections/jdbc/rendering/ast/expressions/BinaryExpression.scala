/*
 * Base for two-operand expression nodes; subclasses supply operands, and the symbol is printed
 * between them in parentheses.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

abstract class BinaryExpression(val symbol: String) extends Expression {
  def left: Expression
  def right: Expression
  override def toString(): String = s"($left $symbol $right)"
}
