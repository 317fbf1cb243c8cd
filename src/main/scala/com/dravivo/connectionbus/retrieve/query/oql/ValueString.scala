/*
 * A string literal value with the String primitive type.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

/**
 * A string literal. Its text form is quoted, with embedded single quotes doubled.
 */
class ValueString(private var value: String) extends Value {

  /**
   * The no-argument form starts with a null value, which renders as NULL.
   */
  def this() = this(null)

  def getValue(): String = value

  def setValue(value: String): ValueString = {
    this.value = value
    this
  }

  /**
   * O'Brien becomes 'O''Brien'; a null value prints as a bare NULL, not as a quoted string.
   */
  override def toValueString(): String = if (value == null) "NULL" else "'" + value.replace("'", "''") + "'"

  override protected def toString(builder: java.lang.StringBuilder): Unit = builder.append(toValueString())

  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.String

  override def clone(): ValueString = new ValueString(value).copyValuesFrom(this).asInstanceOf[ValueString]

  /**
   * Null-tolerant hash and equality on the text, combined with the base Value state.
   */
  override def hashCode: Int = 31 * super.hashCode + java.util.Objects.hashCode(value)

  override def equals(obj: Any): Boolean = super.equals(obj) && java.util.Objects.equals(obj.asInstanceOf[ValueString].getValue, value)
}
