/*
 * FROM clause node listing relations, chained onto a Select child.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

case class From(children: Seq[Relation], child: Select) extends SeqExpression("FROM") with QueryExpression
