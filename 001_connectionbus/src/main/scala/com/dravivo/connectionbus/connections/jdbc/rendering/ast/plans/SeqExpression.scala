/*
 * Base for expressions printed as their keyword followed by comma-separated children.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

abstract class SeqExpression(keyword: String) {
  def children: Seq[Any]

  override def toString: String =
    // With no children the result is the keyword plus a trailing space.
    children.mkString(start = s"$keyword ", sep = ", ", end = "")
}
