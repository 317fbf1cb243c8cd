/*
 * Models one typed component of a remote primary key, with a case class for each supported type:
 * Boolean, java.math.BigDecimal, Int, Long and String. KeyPart.apply picks the case class from a
 * value's runtime type, and each companion's AnyRef overload converts a loosely typed value, such
 * as a database column, to its type. Any unsupported value throws IllegalArgumentException through
 * illegalValue.
 */
package com.dravivo.basis.connectionbus.handler

import java.math.BigDecimal

sealed trait KeyPart {
  val value: Any
  val jdbcValue: Any = value
}

object KeyPart {
  /**
   * Chooses the case class by runtime type, and boxed values match too, so KeyPart(42) gives
   * IntegerKeyPart(42) and KeyPart(42L) a LongKeyPart, while a Double or null reaches
   * illegalValue.
   */
  def apply(value: Any): KeyPart = value match {
    case b: Boolean => BooleanKeyPart(b)
    case d: BigDecimal => DecimalKeyPart(d)
    case d: scala.math.BigDecimal => DecimalKeyPart(d)
    case i: Int => IntegerKeyPart(i)
    case l: Long => LongKeyPart(l)
    case s: String => StringKeyPart(s)
    case illegal => illegalValue(illegal)
  }

  /**
   * Returns Nothing, so it fits any match arm; the message ends with the value's class name, or
   * "null" for a null value.
   */
  private[handler] def illegalValue(value: Any) =
    throw new IllegalArgumentException("Unsupported remote primary key part: " +
      Option(value).fold("null") {
        _.getClass().getName()
      })
}

/**
 * Key parts by data type. Each takes its typed value, or (from a database row) any value of a
 * matching type; a value of another type throws IllegalArgumentException.
 */
final case class BooleanKeyPart(value: Boolean) extends KeyPart

object BooleanKeyPart {
  def apply(value: AnyRef): BooleanKeyPart = value match {
    case b: java.lang.Boolean => BooleanKeyPart(b.booleanValue)
    case other => KeyPart.illegalValue(other)
  }
}

final case class DecimalKeyPart(value: BigDecimal) extends KeyPart

object DecimalKeyPart {
  def apply(value: scala.math.BigDecimal): DecimalKeyPart = DecimalKeyPart(value.bigDecimal)

  def apply(value: AnyRef): DecimalKeyPart = value match {
    case d: BigDecimal => DecimalKeyPart(d)
    case d: scala.math.BigDecimal => DecimalKeyPart(d.bigDecimal)
    // Other numbers go through toString, so a java.lang.Double 1.5 becomes BigDecimal 1.5.
    case n: java.lang.Number => DecimalKeyPart(new BigDecimal(n.toString))
    case other => KeyPart.illegalValue(other)
  }
}

final case class IntegerKeyPart(value: Int) extends KeyPart

object IntegerKeyPart {
  def apply(value: AnyRef): IntegerKeyPart = value match {
    case n: java.lang.Number => IntegerKeyPart(n.intValue)
    case other => KeyPart.illegalValue(other)
  }
}

final case class LongKeyPart(value: Long) extends KeyPart

object LongKeyPart {
  def apply(value: AnyRef): LongKeyPart = value match {
    case n: java.lang.Number => LongKeyPart(n.longValue)
    case other => KeyPart.illegalValue(other)
  }
}

final case class StringKeyPart(value: String) extends KeyPart

object StringKeyPart {
  def apply(value: AnyRef): StringKeyPart = value match {
    case s: String => StringKeyPart(s)
    case other => KeyPart.illegalValue(other)
  }
}
