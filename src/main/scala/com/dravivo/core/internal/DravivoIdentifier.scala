package com.dravivo.core.internal

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * The id of an object: a long whose upper 16 bits are the entity id the connection bus gave the
 * object's entity. The entity name is looked up when asked for.
 */
class DravivoIdentifier(id: Long, entityName: Short => String) extends IDravivoIdentifier {

  override def toLong(): Long = id

  /** The qualified name of the object's entity, or null when the entity id is unknown. */
  override def getObjectType(): String = entityName(DravivoIdentifier.entityId(id))

  override def equals(other: Any): Boolean = other match {
    case o: IDravivoIdentifier => o.toLong() == id
    case _ => false
  }

  override def hashCode(): Int = java.lang.Long.hashCode(id)

  override def toString: String = "ID_" + id
}

object DravivoIdentifier {
  def entityId(id: Long): Short = (id >> 48).toShort
}
