package com.dravivo.shared.util

/** Array helpers. */
object ArrayUtils {
  /** Whether value is an array (of objects or of primitives). */
  def isArray(value: Any): Boolean = value != null && value.getClass.isArray
}
