package com.dravivo.shared.util

import scala.collection.immutable.VectorMap

/** Extensions for lists. */
object ListEx {

  implicit class ListOps[A](val list: List[A]) extends AnyVal {
    /**
     * Groups the elements by key like groupBy, but keeps order: the keys in the order of their
     * first element, and each group's elements in list order.
     */
    def groupByPreserving[K](key: A => K): VectorMap[K, List[A]] = {
      val groups = scala.collection.mutable.LinkedHashMap.empty[K, scala.collection.mutable.ListBuffer[A]]
      list.foreach(a => groups.getOrElseUpdate(key(a), scala.collection.mutable.ListBuffer.empty[A]) += a)
      groups.foldLeft(VectorMap.empty[K, List[A]]) { case (acc, (k, buffer)) => acc.updated(k, buffer.toList) }
    }
  }
}
