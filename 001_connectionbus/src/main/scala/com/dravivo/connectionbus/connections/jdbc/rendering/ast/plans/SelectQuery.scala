/*
 * Holds the clauses of one SQL SELECT and renders them as text, one clause per line, leaving out
 * any clause whose Option is empty.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

case class SelectQuery(
    select: Select,
    from: From,
    where: Option[Where],
    groupBy: Option[GroupBy],
    having: Option[Having],
    orderBy: Option[OrderBy],
    fetch: Option[Fetch],
    offset: Option[Offset]
) {
  override def toString: String = {
    // Offset is written before fetch, unlike their field order, so OFFSET precedes FETCH in the
    // output.
    s"$select${prependLine(from)}" +
    s"${where.map(prependLine).getOrElse("")}" +
    s"${groupBy.map(prependLine).getOrElse("")}" +
    s"${having.map(prependLine).getOrElse("")}" +
    s"${orderBy.map(prependLine).getOrElse("")}" +
    s"${offset.map(prependLine).getOrElse("")}" +
    s"${fetch.map(prependLine).getOrElse("")}"
  }

  /**
   * Uses the platform line separator, so the rendered text differs between Windows and Unix.
   */
  private def prependLine(a: Any) = s"${System.lineSeparator()}$a"
}
