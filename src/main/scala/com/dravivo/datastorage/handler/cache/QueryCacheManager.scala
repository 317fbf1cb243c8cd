package com.dravivo.datastorage.handler.cache

import java.util.{Collections, LinkedHashMap => JLinkedHashMap, Map => JMap}

/**
 * Keeps the results of the query handling steps that do not depend on parameter or token values,
 * so that a query that is retrieved again skips them. Holds at most maxSize entries; the least
 * recently used entry is dropped first. A size of 0 or less disables the cache.
 */
class QueryCacheManager(maxSize: Int) {

  private val cache: JMap[AnyRef, AnyRef] = Collections.synchronizedMap(
    new JLinkedHashMap[AnyRef, AnyRef](16, 0.75f, true) {
      override def removeEldestEntry(eldest: JMap.Entry[AnyRef, AnyRef]): Boolean = size() > maxSize
    })

  def isEnabled: Boolean = maxSize > 0

  /** The cached value for the key, or the computed one (which is then cached). */
  def getOrElseUpdate[V <: AnyRef](key: AnyRef)(compute: => V): V = {
    if (!isEnabled) compute
    else Option(cache.get(key)) match {
      case Some(value) => value.asInstanceOf[V]
      case None =>
        val value = compute
        cache.put(key, value)
        value
    }
  }

  def size: Int = cache.size()

  def clear(): Unit = cache.clear()
}
