package com.dravivo.basis.connectionbus

/**
 * Counts the statements the connection bus sends to the database.
 */
trait ConnectionBusStatistics {
  def incrementSelects(): Unit
  def incrementInserts(): Unit
  def incrementUpdates(): Unit
  def incrementDeletes(): Unit
  def incrementTransactions(): Unit
}
