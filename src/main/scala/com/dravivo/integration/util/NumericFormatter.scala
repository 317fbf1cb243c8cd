package com.dravivo.integration.util

import java.math.{MathContext, RoundingMode}

object NumericFormatter {

  /**
   * The decimal as plain text (no exponent). A non-negative forcedFractionDigits sets the number of
   * digits after the point; a positive totalDigits caps the number of significant digits. Both
   * round with roundingMode.
   */
  def formatDecimal(value: java.math.BigDecimal, forcedFractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = {
    val scaled = if (forcedFractionDigits >= 0) value.setScale(forcedFractionDigits, roundingMode) else value
    val limited =
      if (totalDigits > 0 && scaled.precision > totalDigits) scaled.round(new MathContext(totalDigits, roundingMode))
      else scaled
    limited.toPlainString
  }
}
