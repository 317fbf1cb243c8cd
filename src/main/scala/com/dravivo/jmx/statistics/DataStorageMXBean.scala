package com.dravivo.jmx.statistics

import com.dravivo.basis.connectionbus.ConnectionBusReadOnlyStatistics

/** The statements the connection bus has sent to the database, as JMX attributes. */
trait DataStorageMXBean {
  def getSelects: Long
  def getInserts: Long
  def getUpdates: Long
  def getDeletes: Long
  def getTransactions: Long
}

/** Reads the running connection bus's counts at each read of an attribute. */
class DataStorageMXBeanImpl(statistics: ConnectionBusReadOnlyStatistics) extends DataStorageMXBean {
  override def getSelects: Long = statistics.selectCount
  override def getInserts: Long = statistics.insertCount
  override def getUpdates: Long = statistics.updateCount
  override def getDeletes: Long = statistics.deleteCount
  override def getTransactions: Long = statistics.transactionCount
}
