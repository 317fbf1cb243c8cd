package com.dravivo.systemwideinterfaces.core.meta

/**
 * A value of an enumeration of the model; its identifier is what objects store.
 */
trait IMetaEnumValue {

  /** The identifier of the value, e.g. "Approved". */
  def getIdentifier(): String

  /** The enumeration the value belongs to. */
  def getEnumeration(): IMetaEnumeration

  /** The qualified name of the value's image, or null. */
  def getImage(): String

  /** The key of the value's caption among the model's texts. */
  def getI18NCaptionKey(): String
}
