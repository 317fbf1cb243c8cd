/*
 * Wraps a nested SELECT so it can serve as an expression or a relation, rendered in parentheses
 * with an optional quoted alias.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans.{Relation, SelectQuery}
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class Subquery(query: SelectQuery, alias: Option[java.lang.String] = None) extends Expression with Relation {

  /**
   * The type is that of the single selected column; zero or several columns throw.
   */
  override def dataType: DataTypeEnum = query.select.children match {
    case Seq(a) => a.dataType
    case _ => throw new ConnectionBusRuntimeException("Data type not available for this expression: " + this)
  }

  /**
   * Alias t appends AS "t".
   */
  override def toString = s"($query)${alias.map(a => s""" AS "$a"""").getOrElse("")}"
}
