/*
 * Renders an expression with its direction as text ending in ASC or DESC.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class SortOrder(
  child: Expression,
  direction: SortDirection
) {
  override def toString: String = {
    // Any direction other than Ascending prints DESC.
    s"$child ${if (direction == Ascending) "ASC" else "DESC"}"
  }
}
