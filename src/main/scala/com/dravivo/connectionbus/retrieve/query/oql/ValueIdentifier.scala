/*
 * An object identifier literal whose text, hash and equality all go through its long number.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * The identifier of an object, written into queries as its long number.
 */
class ValueIdentifier(private var value: IDravivoIdentifier) extends Value {

  def getValue(): IDravivoIdentifier = value

  def setValue(value: IDravivoIdentifier): ValueIdentifier = {
    this.value = value
    this
  }

  /**
   * An identifier whose toLong is 42 prints as 42; a null identifier prints NULL.
   */
  override def toValueString(): String = if (value == null) "NULL" else String.valueOf(value.toLong())

  override protected def toString(builder: java.lang.StringBuilder): Unit = builder.append(toValueString())

  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.Long

  override def clone(): ValueIdentifier = new ValueIdentifier(value).copyValuesFrom(this).asInstanceOf[ValueIdentifier]

  override def hashCode: Int = 31 * super.hashCode + (if (value == null) 0 else java.lang.Long.hashCode(value.toLong()))

  override def equals(obj: Any): Boolean = super.equals(obj) && {
    val other = obj.asInstanceOf[ValueIdentifier].getValue
    // Two identifiers are equal when their long numbers match, even as different objects; when
    // either is null, only both being null counts as equal.
    if (value == null || other == null) value eq other else value.toLong() == other.toLong()
  }
}
