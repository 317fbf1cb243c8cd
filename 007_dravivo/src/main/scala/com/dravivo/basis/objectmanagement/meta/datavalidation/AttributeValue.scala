/*
 * A validation operand that reads an attribute from the object being validated and wraps it as a
 * DravivoValue. The attribute name is taken from the stored path by Paths.getAttributeName.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.Paths

case class AttributeValue(attribute: String) extends ValidationValue {
  override def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue =
    DravivoValue(dravivoObject.getValue(context, Paths.getAttributeName(attribute)))
}
