/*
 * Builds a JSON snapshot of JVM memory, with one entry per memory pool plus init, committed, used
 * and max figures for heap and non-heap memory. get reads the platform's own MXBeans, while
 * extractStats takes the beans as arguments so code in this package can pass in its own.
 */
package com.dravivo.basis.action.admin

import java.lang.management.{ManagementFactory, MemoryMXBean, MemoryPoolMXBean, MemoryType}

import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

object MemoryStatistics {

  def get: JSONObject =
    extractStats(ManagementFactory.getMemoryMXBean, ManagementFactory.getMemoryPoolMXBeans.asScala.toSeq)

  private[admin] def extractStats(memoryMXBean: MemoryMXBean, memoryPoolMXBeans: Seq[MemoryPoolMXBean]) = {
    val memoryUsage = new JSONObject

    // The index is the pool's position in the sequence as given, so it is only stable while the
    // bean order is.
    val beans: Seq[(MemoryPoolMXBean, Int)] = memoryPoolMXBeans.zipWithIndex
    val memoryPools = new JSONArray
    beans.foreach {
      case (b, i) =>
        val p = new JSONObject
        p.put("index", i)
        p.put("name", b.getName)
        p.put("usage", b.getUsage.getUsed)
        p.put("is_heap", b.getType == MemoryType.HEAP)
        memoryPools.put(p)

    }
    memoryUsage.put("memorypools", memoryPools)

    // Each getter call takes a fresh MemoryUsage snapshot, so the four figures may come from
    // slightly different moments, and max is -1 when the JVM defines no limit.
    memoryUsage.put("init_nonheap", memoryMXBean.getNonHeapMemoryUsage.getInit)
    memoryUsage.put("committed_nonheap", memoryMXBean.getNonHeapMemoryUsage.getCommitted)
    memoryUsage.put("used_nonheap", memoryMXBean.getNonHeapMemoryUsage.getUsed)
    memoryUsage.put("max_nonheap", memoryMXBean.getNonHeapMemoryUsage.getMax)
    memoryUsage.put("init_heap", memoryMXBean.getHeapMemoryUsage.getInit)
    memoryUsage.put("committed_heap", memoryMXBean.getHeapMemoryUsage.getCommitted)
    memoryUsage.put("used_heap", memoryMXBean.getHeapMemoryUsage.getUsed)
    memoryUsage.put("max_heap", memoryMXBean.getHeapMemoryUsage.getMax)
    memoryUsage
  }
}
