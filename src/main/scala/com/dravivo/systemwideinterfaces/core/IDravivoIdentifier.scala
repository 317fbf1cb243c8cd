package com.dravivo.systemwideinterfaces.core

/**
 * The identifier of an object: a long whose upper 16 bits give the entity (object type) and
 * whose lower 48 bits number the object within it.
 */
trait IDravivoIdentifier {

  def toLong(): Long

  /**
   * The name of the entity of the object, e.g. "Module.Entity".
   */
  def getObjectType(): String
}
