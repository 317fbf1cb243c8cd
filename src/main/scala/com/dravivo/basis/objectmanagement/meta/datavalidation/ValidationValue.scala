package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

/** A value a validation rule compares with (a bound of a range, the value to equal), evaluated per object. */
trait ValidationValue {
  def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue
}

/** A value the model gives as text, read as a value of the rule's attribute type. */
case class LiteralValue(primitiveType: PrimitiveType, text: String) extends ValidationValue {
  override def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue = DataValidation.valueOf(primitiveType, text)
}
