package com.dravivo.connectionbus.data

import java.util

/**
 * A list iterator over the rows of a data table, starting before the element at index. It only
 * reads: remove, set and add throw UnsupportedOperationException.
 */
class ReadOnlyListIterator[T](list: util.List[T], index: Int) extends util.ListIterator[T] {

  private val underlying: util.ListIterator[T] = list.listIterator(index)

  override def hasNext: Boolean = underlying.hasNext

  override def next(): T = underlying.next()

  override def hasPrevious: Boolean = underlying.hasPrevious

  override def previous(): T = underlying.previous()

  override def nextIndex(): Int = underlying.nextIndex()

  override def previousIndex(): Int = underlying.previousIndex()

  override def remove(): Unit = throw new UnsupportedOperationException("The rows of a data table cannot be removed through its iterator.")

  override def set(e: T): Unit = throw new UnsupportedOperationException("The rows of a data table cannot be replaced through its iterator.")

  override def add(e: T): Unit = throw new UnsupportedOperationException("Rows cannot be added to a data table through its iterator.")
}
