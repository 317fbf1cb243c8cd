/*
 * ORDER BY clause node holding SortOrder items over child query.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

case class OrderBy(children: Seq[SortOrder], child: QueryExpression)
                  extends SeqExpression("ORDER BY") with QueryExpression
