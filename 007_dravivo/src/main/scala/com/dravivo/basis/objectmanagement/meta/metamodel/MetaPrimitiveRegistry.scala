/*
 * Declares an abstract handler, tied to one primitive type, that converts values and builds object
 * members for it.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

/**
 * The primitive type is visible only within the metamodel package.
 */
abstract class MetaPrimitiveHandler (private[metamodel] val primitive: IMetaPrimitive.PrimitiveType){
  def valueOf(v: Any): Any
  def createDravivoObjectMember(metaPrimitive: IMetaPrimitive): DravivoObjectMember[_]
}
