package com.dravivo.datastorage.xpath

import java.math.BigDecimal

/** Expression that always equals the provided literal value. For instance 2, "bob", true, 'foo'.
  *
  * @param value Literal value.
  */
final case class LiteralExpr(value: Any) extends Expr {

  /** LiteralExprs are not MathExprs. */
  override def containsMathExpr: Boolean = false

  /** Returns the value. In case of a String, surrounds value with single quotes.
    *
    * @return string
    */
  override def toString: String = value match {
    case str: String => "'" + str + "'"
    // toPlainString avoids exponent notation, so 1.0E10 prints as 10000000000.
    case dbl: Double => BigDecimal.valueOf(dbl).toPlainString
    // Widening to Double can expose binary digits: 0.1f prints as 0.10000000149011612.
    case flt: Float  => BigDecimal.valueOf(flt.toDouble).toPlainString
    case _           => String.valueOf(value)
  }
}
