package com.dravivo.jmx.statistics

import java.util.concurrent.atomic.AtomicLong

/** The file contents the runtime has stored in and read from its storage service, as JMX attributes. */
trait StorageServiceMXBean {
  def getStores: Long
  def getRetrieves: Long
}

class StorageServiceMXBeanImpl extends StorageServiceMXBean {
  override def getStores: Long = StorageServiceStatistics.stores.get
  override def getRetrieves: Long = StorageServiceStatistics.retrieves.get
}

/** Counts of the runtime's calls of its storage service (counted where the core stores and reads file contents). */
object StorageServiceStatistics {
  val stores = new AtomicLong()
  val retrieves = new AtomicLong()
}
