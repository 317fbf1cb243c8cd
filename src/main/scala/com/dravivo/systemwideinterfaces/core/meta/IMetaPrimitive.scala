package com.dravivo.systemwideinterfaces.core.meta

import java.util.UUID

/**
 * An attribute of an entity of the domain model as the runtime holds it.
 */
trait IMetaPrimitive {

  def getModelGUID(): UUID

  def getName(): String

  /**
   * The entity the attribute is declared on.
   */
  def getParent(): IMetaObject

  // The data storage builds its model (datastorage.model.ModelConverter) from these.
  def getType(): IMetaPrimitive.PrimitiveType

  /** The maximum length of a string (0: unlimited), or the length of an enumeration's values. */
  def getLength(): Int

  /** The default value as text, or null; for an autonumber its start value. */
  def getDefaultValue(): String

  /** The enumeration of an enumeration attribute (the model defines no enumerations: none). */
  def getEnumeration(): IMetaEnumeration = null
}

object IMetaPrimitive {

  /** The type of an attribute. */
  sealed trait PrimitiveType

  object PrimitiveType {
    case object AutoNumber extends PrimitiveType
    case object Binary extends PrimitiveType
    case object Boolean extends PrimitiveType
    case object Currency extends PrimitiveType
    case object DateTime extends PrimitiveType
    case object Decimal extends PrimitiveType
    case object Enum extends PrimitiveType
    case object Float extends PrimitiveType
    case object Integer extends PrimitiveType
    case object Long extends PrimitiveType
    case object String extends PrimitiveType
    case object HashString extends PrimitiveType
  }
}
