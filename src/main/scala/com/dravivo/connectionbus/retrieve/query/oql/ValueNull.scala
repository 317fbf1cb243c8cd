package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

/**
 * The NULL literal. It has no primitive type.
 */
class ValueNull extends Value {

  override def toValueString(): String = "NULL"

  override protected def toString(builder: java.lang.StringBuilder): Unit = builder.append(toValueString())

  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType = null

  override def clone(): ValueNull = new ValueNull().copyValuesFrom(this).asInstanceOf[ValueNull]
}

object ValueNull {
  /**
   * A new value each time: values carry a mutable alias and operator, so they are not shared.
   */
  def getInstance(): ValueNull = new ValueNull
}
