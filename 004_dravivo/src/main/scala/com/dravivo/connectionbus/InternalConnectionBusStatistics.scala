/*
 * Counts connection-bus selects, inserts, updates, deletes and transactions, and offers these
 * counts through both a writable and a read-only statistics service. Each counter pairs a global
 * metrics counter, tagged with the configured XASId, with a local AtomicLong. Increments go to
 * both, but reads return only the local value. The counters are lazy and get built on first use,
 * and the model-loaded event forces all five to be built at once.
 */
package com.dravivo.connectionbus

import java.util.concurrent.atomic.AtomicLong

import com.dravivo.basis.connectionbus.{ConnectionBusReadOnlyStatistics, ConnectionBusStatistics}
import com.dravivo.connectionbus.InternalConnectionBusStatistics.StatCounter
import com.dravivo.core.conf.Configuration
import com.dravivo.metrics.{Counter, InternalMetrics}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

@Component(
  service = Array(classOf[ConnectionBusStatistics], classOf[ConnectionBusReadOnlyStatistics]),
  property = Array("event.topics:String=com/dravivo/events/model/loaded")
)
class InternalConnectionBusStatistics @Activate()(
  @Reference config: Configuration,
  @Reference metrics: InternalMetrics
) extends ConnectionBusStatistics
  with ConnectionBusReadOnlyStatistics
  with EventHandler {

  /**
   * Lazy, so createCounter, and with it the metrics and config calls, runs only on first access:
   * from an increment, a read or handleEvent.
   */
  private lazy val counterSelects: StatCounter = createCounter(InternalConnectionBusStatistics.Prefix + ".selects")
  private lazy val counterInserts: StatCounter = createCounter(InternalConnectionBusStatistics.Prefix + ".inserts")
  private lazy val counterUpdates: StatCounter = createCounter(InternalConnectionBusStatistics.Prefix + ".updates")
  private lazy val counterDeletes: StatCounter = createCounter(InternalConnectionBusStatistics.Prefix + ".deletes")
  private lazy val counterTransactions: StatCounter = createCounter(InternalConnectionBusStatistics.Prefix + ".transactions")

  override def incrementSelects(): Unit = counterSelects.increment()

  override def incrementInserts(): Unit = counterInserts.increment()

  override def incrementUpdates(): Unit = counterUpdates.increment()

  override def incrementDeletes(): Unit = counterDeletes.increment()

  override def incrementTransactions(): Unit = counterTransactions.increment()

  /**
   * Reads the local count only, so it reflects this instance's increments since the counter was
   * created, not the shared metric.
   */
  override def selectCount: Long = counterSelects.get

  override def insertCount: Long = counterInserts.get

  override def updateCount: Long = counterUpdates.get

  override def deleteCount: Long = counterDeletes.get

  override def transactionCount: Long = counterTransactions.get

  /**
   * Registers a counter under the given name, checked against the internal prefix and tagged with
   * the XASId read from configuration at this moment, then wraps it with a fresh local count of
   * zero.
   */
  private def createCounter(name: String): StatCounter = {
    val globalCounter = metrics.createCounter(
        name, InternalMetrics.NameCheck.internalPrefixCheck
      )
      .withTag("XASId", config.getXASId)
      .build()
    new StatCounter(globalCounter)
  }

  // Make sure all the counters are initialized when model is loaded.
  override def handleEvent(event: Event): Unit = {
    // Evaluating each lazy val is enough to run its createCounter; the values themselves are
    // discarded.
    counterSelects
    counterInserts
    counterUpdates
    counterDeletes
    counterTransactions
  }
}

object InternalConnectionBusStatistics {
  private val Prefix = "mx.runtime.stats.connectionbus"

  /** Statistics counter that has both a "local" (connection bus instance) and "global" (runtime) counter **/
  private class StatCounter(global: Counter) {
    /**
     * Thread-safe local tally kept beside the global counter, which is not readable through this
     * class.
     */
    private val local = new AtomicLong(0)

    def increment(): Unit = {
      // Global first, then local, so a reader may briefly see the global ahead of the local.
      global.increment()
      local.incrementAndGet()
    }

    def get: Long = local.get
  }
}
