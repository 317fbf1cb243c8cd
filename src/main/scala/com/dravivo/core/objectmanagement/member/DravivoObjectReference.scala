package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObjectMember}

/** Member of a to-one association: its value is the referenced object's identifier (or null). */
abstract class DravivoObjectReference extends IDravivoObjectMember[IDravivoIdentifier] {
  /** Takes the value of an object rebuilt from its serialized form. */
  def setValueFromDeserialization(context: com.dravivo.systemwideinterfaces.core.IContext, value: IDravivoIdentifier): Unit
}
