/*
 * Turns plain Scala values into typed SQL literal nodes; the data type that apply picks from the
 * value's runtime class later decides how toString quotes it.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import java.util.Date

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum.{Long, Nothing, String, _}

object Literal {
  /**
   * Null maps to type Nothing, which renders as null.
   */
  def apply(v: Any): Literal = Option(v).map {
    case i: Int => Literal(i, Integer)
    case l: scala.Long => Literal(l, Long)
    case d: Double => Literal(d, Decimal)
    case f: Float => Literal(f, Decimal)
    case s: java.lang.String => Literal(s, String)
    case b: Boolean => Literal(b, Boolean)
    case d: Date => Literal(d, Datetime)
  } getOrElse Literal(null, Nothing)
}

case class Literal(value: Any, dataType: DataTypeEnum) extends Expression {
  override def toString: java.lang.String = dataType match {
    // Single quotes are doubled, so O'Brien renders as 'O''Brien'.
    case String | Datetime => s"'${s"$value".replace("'", "''")}'"
    case Nothing => "null"
    case _ => value.toString
  }
}
