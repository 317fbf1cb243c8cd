/*
 * Join kinds whose string form is their SQL keyword text.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

/**
 * Because toString returns name, interpolating a join type inserts its keyword directly.
 */
abstract class JoinType(val name: String) {
  override def toString: String = name
}

object JoinType {
  case object Inner extends JoinType("INNER")

  /**
   * The outer joins print in full, for example "LEFT OUTER".
   */
  case object Left  extends JoinType("LEFT OUTER")

  case object Right extends JoinType("RIGHT OUTER")

  case object Full  extends JoinType("FULL OUTER")
}
