/*
 * HAVING node whose child must be a GroupBy; toString renders just its own condition.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class Having(condition: Expression, child: GroupBy) extends QueryExpression {
  override def toString(): String = s"HAVING ${condition}"
}
