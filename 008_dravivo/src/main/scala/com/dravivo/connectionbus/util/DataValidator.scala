package com.dravivo.connectionbus.util

import java.math.{BigDecimal, MathContext, RoundingMode}

import com.dravivo.connectionbus.ConnectionBusRuntimeException

object DataValidator {
  private val MaxIntegralNumbers = 20
  /**
   * FLOOR at 20 significant digits truncates a fraction beyond the limit, so
   * 99999999999999999999.5 becomes 99999999999999999999 and passes.
   */
  private val MathContext = new MathContext(MaxIntegralNumbers, RoundingMode.FLOOR)
  private val MaxAbsDecimalValue = "9" * MaxIntegralNumbers // i.e. '99999999999999999999'

  /**
    * Checks whether the given decimal's absolute value exceeds '99999999999999999999',
    * which is the maximum possible value for a Decimal attribute.
    *
    * @param storeKey the key to construct a helpful message from
    * @param storeValue any given, nullable, decimal
    */
  def checkForOverflowingDecimalValue(storeKey: String, storeValue: BigDecimal): Unit = {
    // Null == valid
    if (storeValue == null) {
      return
    }

    // Taking the absolute value allows a single comparison against the maximum.
    val absoluteStoreValue: BigDecimal = storeValue.abs(MathContext)

    // compareTo returns 1 only when strictly greater and ignores scale, so exactly
    // 99999999999999999999 is allowed.
    if (absoluteStoreValue.compareTo(new BigDecimal(MaxAbsDecimalValue)) == 1) {
      throw new ConnectionBusRuntimeException(s"Decimal attribute '$storeKey' has an overflowing absolute value of ${absoluteStoreValue.setScale(0)}.\nThe maximum allowed absolute value for an attribute of type Decimal is $MaxAbsDecimalValue ($MaxIntegralNumbers digits).")
    }
  }
}
