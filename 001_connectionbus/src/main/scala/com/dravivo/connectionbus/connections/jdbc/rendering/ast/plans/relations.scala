/*
 * Models FROM-clause sources as a tree of quoted tables and joins, rendered as SQL text through
 * nested toString calls.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions.Expression

trait Relation

case class Table(
  name: String,
  alias: Option[String] = None
) extends Relation {

  /**
   * Example: Table("users", Some("u")) prints "users" AS "u".
   */
  override def toString: String = {
    "\"" + name + "\"" + alias.map(a => s" AS \"$a\"").getOrElse("")
  }
}

case class Join(
  left:      Relation,
  right:     Relation,
  joinType:  JoinType,
  condition: Option[Expression]
) extends Relation {

  override def toString: String = {
    // The right side starts a new line, and a None condition omits the ON clause.
    s"$left\n$joinType JOIN $right" + condition.map(c => s" ON $c").getOrElse("")
  }
}
