package com.dravivo.datastorage

package object xpath {

  /** The binary operators of XPath that compute a value (as opposed to comparing or combining). */
  val MathOperators: Set[String] = Set("+", "-", "*", "div", "mod")
}
