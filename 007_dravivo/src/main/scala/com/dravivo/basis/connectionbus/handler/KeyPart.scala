package com.dravivo.basis.connectionbus.handler

import java.math.BigDecimal

sealed trait KeyPart {
  val value: Any
  val jdbcValue: Any = value
}

object KeyPart {
  def apply(value: Any): KeyPart = value match {
    case b: Boolean => BooleanKeyPart(b)
    case d: BigDecimal => DecimalKeyPart(d)
    case d: scala.math.BigDecimal => DecimalKeyPart(d)
    case i: Int => IntegerKeyPart(i)
    case l: Long => LongKeyPart(l)
    case s: String => StringKeyPart(s)
    // Any other type, including null, throws IllegalArgumentException naming the runtime class, or
    // "null" when the value is null.
    case illegal => illegalValue(illegal)
  }

  private[handler] def illegalValue(value: Any) =
    throw new IllegalArgumentException("Unsupported remote primary key part: " +
      Option(value).fold("null") {
        _.getClass().getName()
      })
}
