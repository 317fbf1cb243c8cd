package com.dravivo.basis.connectionbus

/**
 * Read side of the connection bus statement counters.
 */
trait ConnectionBusReadOnlyStatistics {
  def selectCount: Long
  def insertCount: Long
  def updateCount: Long
  def deleteCount: Long
  def transactionCount: Long
}
