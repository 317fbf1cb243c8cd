package com.dravivo.basis.objectmanagement

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * The id of an object rebuilt from its long form (e.g. from the stored state of a background job); the component's
 * core names its entity. Equal to every identifier with the same long.
 */
class DravivoIdentifier(component: LocalComponent, id: Long) extends IDravivoIdentifier {

  override def toLong(): Long = id

  override def getObjectType(): String = component.core.createDravivoIdentifier(id).getObjectType()

  override def equals(other: Any): Boolean = other match {
    case o: IDravivoIdentifier => o.toLong() == id
    case _ => false
  }

  override def hashCode(): Int = java.lang.Long.hashCode(id)

  override def toString: String = "ID_" + id
}
