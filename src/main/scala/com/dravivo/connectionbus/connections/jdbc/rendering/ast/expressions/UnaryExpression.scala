package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

/**
 * An expression with one operand, printed as the symbol applied to it, e.g. MIN(x).
 */
abstract class UnaryExpression(val symbol: String) extends Expression {
  def child: Expression

  override def toString: String = s"$symbol($child)"
}
