package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObjectMember}

/** Decimal member. Implemented by the runtime's object management. */
abstract class DravivoDecimal extends IDravivoObjectMember[java.math.BigDecimal] {
  /** The value as plain decimal text (no exponent), or null when there is no value. */
  def parseValueToString(context: IContext): String =
    Option(getValue(context)).map(_.toPlainString).orNull
}
