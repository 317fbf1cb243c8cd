/*
 * A boolean literal value that prints as TRUE or FALSE and reports the Boolean primitive type.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

/**
 * A TRUE or FALSE literal.
 */
class ValueBoolean(private var value: Boolean) extends Value {

  def getValue(): Boolean = value

  def setValue(value: Boolean): ValueBoolean = {
    this.value = value
    this
  }

  override def toValueString(): String = if (value) "TRUE" else "FALSE"

  override protected def toString(builder: java.lang.StringBuilder): Unit = builder.append(toValueString())

  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.Boolean

  /**
   * Creates a fresh instance with the same flag, then copyValuesFrom carries over the base Value
   * state.
   */
  override def clone(): ValueBoolean = new ValueBoolean(value).copyValuesFrom(this).asInstanceOf[ValueBoolean]

  /**
   * Mixes the flag into the base hash, matching equals.
   */
  override def hashCode: Int = 31 * super.hashCode + java.lang.Boolean.hashCode(value)

  /**
   * super.equals must pass before the cast, and then the flags are compared.
   */
  override def equals(obj: Any): Boolean = super.equals(obj) && obj.asInstanceOf[ValueBoolean].getValue == value
}

object ValueBoolean {
  /**
   * A new value each time: values carry a mutable alias and operator, so they are not shared.
   */
  def getInstance(value: Boolean): ValueBoolean = new ValueBoolean(value)

  /**
   * Unboxes the Java Boolean, so a null argument throws NullPointerException.
   */
  def getInstance(value: java.lang.Boolean): ValueBoolean = new ValueBoolean(value.booleanValue)

  def getInstanceTrue(): ValueBoolean = getInstance(true)

  def getInstanceFalse(): ValueBoolean = getInstance(false)
}
