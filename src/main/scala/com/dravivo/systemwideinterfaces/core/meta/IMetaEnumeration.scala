package com.dravivo.systemwideinterfaces.core.meta

import java.util

/**
 * An enumeration of the model, e.g. "Module.OrderStatus", and its values.
 */
trait IMetaEnumeration {

  /** The qualified name of the enumeration. */
  def getName(): String

  /** The values by their identifier. */
  def getEnumValues(): util.Map[String, IMetaEnumValue]
}
