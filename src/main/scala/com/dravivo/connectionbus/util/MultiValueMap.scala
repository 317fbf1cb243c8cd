package com.dravivo.connectionbus.util

import java.util

/**
 * A map that keeps every value put under a key, in the order the values were put. Keys keep the
 * order in which they were first put.
 */
class MultiValueMap[K, V] {

  private val map = new util.LinkedHashMap[K, util.Collection[V]]()

  def put(key: K, value: V): Unit = {
    map.computeIfAbsent(key, _ => new util.ArrayList[V]()).add(value)
  }

  def get(key: K): util.Collection[V] = map.get(key)

  def isEmpty: Boolean = map.isEmpty

  def size: Int = map.size

  def entrySet: util.Set[util.Map.Entry[K, util.Collection[V]]] = map.entrySet

  override def toString: String = map.toString
}
