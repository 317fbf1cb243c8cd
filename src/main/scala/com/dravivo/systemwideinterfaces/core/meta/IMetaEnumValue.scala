package com.dravivo.systemwideinterfaces.core.meta

/**
 * A value of an enumeration of the model; its identifier is what objects store.
 */
trait IMetaEnumValue {

  /** The identifier of the value, e.g. "Approved". */
  def getIdentifier(): String

  /** The enumeration the value belongs to. */
  def getEnumeration(): IMetaEnumeration
}
