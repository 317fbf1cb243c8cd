/*
 * WHERE node whose child must be a From; toString renders just its own condition.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class Where(condition: Expression, child: From) extends QueryExpression {
  override def toString(): String = s"WHERE ${condition}"
}
