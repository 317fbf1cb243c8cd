package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObjectMember}

/**
 * Member of a to-many association: its value is the list of referenced identifiers. Since the
 * last commit it tracks which identifiers were added and which were removed.
 */
abstract class DravivoObjectReferenceSet extends IDravivoObjectMember[java.util.List[IDravivoIdentifier]] {
  def getAddedIds: java.util.Collection[IDravivoIdentifier]
  def getRemovedIds: java.util.Collection[IDravivoIdentifier]

  /** Takes the value of an object rebuilt from its serialized form (its original value set before). */
  def setValueFromDeserialization(context: com.dravivo.systemwideinterfaces.core.IContext, value: java.util.Collection[_ <: IDravivoIdentifier]): Unit
}
