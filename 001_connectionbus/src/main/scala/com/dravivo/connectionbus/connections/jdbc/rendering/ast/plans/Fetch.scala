/*
 * FETCH clause node over a child query; toString prints just this clause, omitting the child.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class Fetch(fetchExpr: Expression, child: QueryExpression) extends QueryExpression {
  override def toString(): String = s"FETCH NEXT $fetchExpr ROW ONLY"
}
