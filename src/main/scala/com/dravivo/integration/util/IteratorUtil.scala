package com.dravivo.integration.util

object IteratorUtil {

  implicit class RichIterable[A](val iterable: Iterable[A]) extends AnyVal {

    /** The first defined result of f over the elements, in order; f is not called after it. */
    def firstDefined[B](f: A => Option[B]): Option[B] = {
      val iterator = iterable.iterator
      while (iterator.hasNext) {
        val result = f(iterator.next())
        if (result.isDefined) return result
      }
      None
    }

    /** The elements mapped by f into a List, in one pass. */
    def toBreakoutList[B](f: A => B): List[B] = iterable.iterator.map(f).toList

    /** The elements mapped by f into a Map, in one pass; a later key replaces an earlier one. */
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = iterable.iterator.map(f).toMap

    /** Maps the elements in order, each step taking the state the step before gave (starting from init). */
    def chain[B, S](init: S)(f: (S, A) => (B, S)): List[B] =
      iterable.foldLeft((List.empty[B], init)) { case ((results, state), a) =>
        val (b, next) = f(state, a)
        (b :: results, next)
      }._1.reverse
  }
}
