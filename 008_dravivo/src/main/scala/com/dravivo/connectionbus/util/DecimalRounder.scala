package com.dravivo.connectionbus.util

import java.math.{BigDecimal, RoundingMode}

class DecimalRounder(roundingMode: RoundingMode) {

  def round(value: BigDecimal, columnName: String): BigDecimal = {
    def roundAndCheck: BigDecimal = {
      // Rounding up can carry into the integer part: 99999999999999999999.999999999 becomes
      // 100000000000000000000.00000000 under HALF_UP.
      val decimalValue: BigDecimal = value.setScale(8, roundingMode)
      DataValidator.checkForOverflowingDecimalValue(columnName, decimalValue)
      decimalValue
    }

    // fast bypass
    if (value.scale() > 8) {
      // do the rounding and because of rounding the new length, we need to DataValidate again!
      roundAndCheck
    } else {
      value
    }
  }

}
