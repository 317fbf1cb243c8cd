package com.dravivo.connectionbus.retrieve.query.oql

import java.util

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

import scala.jdk.CollectionConverters._

/**
 * A list of values, such as the right side of IN or the bounds of BETWEEN. Rendered as
 * "(a, b, c)".
 */
class ValueSequence[T <: Value](values: util.Collection[_]) extends Value with java.lang.Iterable[T] {
  private val items: util.List[T] = new util.ArrayList[T](values.asInstanceOf[util.Collection[T]])

  def this() = this(util.Collections.emptyList())

  /** An empty sequence; capacity is only a sizing hint. */
  def this(capacity: Int) = this(new util.ArrayList[Value](capacity))

  def addValue(value: T): ValueSequence[T] = {
    items.add(value)
    this
  }

  /** Live list: changes made through it change this sequence. */
  def getValues(): util.List[T] = items

  def size(): Int = items.size

  override def iterator(): util.Iterator[T] = items.iterator

  override def toValueString(): String = items.asScala.map(v => if (v == null) "NULL" else v.toValueString).mkString("(", ", ", ")")

  /** The values separated by commas; a where term puts the parentheses around them. */
  override protected def toString(builder: java.lang.StringBuilder): Unit =
    builder.append(items.asScala.mkString(", "))

  /** The type of the first value; null for an empty sequence. */
  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType =
    if (items.isEmpty || items.get(0) == null) null else items.get(0).getPrimitiveType

  /** Every value is cloned. */
  override def clone(): ValueSequence[T] = {
    val copy = new ValueSequence[T](items.asScala.map(v => if (v == null) v else v.clone()).asJava)
    copy.copyValuesFrom(this).asInstanceOf[ValueSequence[T]]
  }

  override def hashCode: Int = 31 * super.hashCode + items.hashCode

  override def equals(obj: Any): Boolean = super.equals(obj) && items == obj.asInstanceOf[ValueSequence[_]].getValues
}
