/*
 * OFFSET clause node over child query; toString prints just this clause, not the child.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class Offset(offsetExpr: Expression, child: QueryExpression) extends QueryExpression {
  override def toString(): String = s"OFFSET $offsetExpr ROW"
}
