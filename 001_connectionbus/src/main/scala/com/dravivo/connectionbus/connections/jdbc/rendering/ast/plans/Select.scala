/*
 * SELECT node of output expressions; taking no child, it ends clause chains.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

case class Select(children: Seq[Expression]) extends SeqExpression("SELECT") with QueryExpression
