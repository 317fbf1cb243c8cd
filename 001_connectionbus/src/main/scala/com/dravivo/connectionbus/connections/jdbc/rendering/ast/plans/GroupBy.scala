/*
 * GROUP BY clause node holding grouping expressions over any child query, keyword passed to
 * SeqExpression.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class GroupBy(children: Seq[Expression], child: QueryExpression)
                  extends SeqExpression("GROUP BY") with QueryExpression
