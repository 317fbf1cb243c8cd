package com.dravivo.basis.util

import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import java.util.concurrent.{CompletableFuture, Future}

import com.dravivo.basis.connectionbus.DatabaseProfiler
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Measures the time statements spend in the database: logEnterDatabase hands out the start time,
 * logExitDatabase adds the elapsed time to the totals and remembers the slowest statement.
 */
class DatabaseProfilerImpl extends DatabaseProfiler {
  import DatabaseProfilerImpl._

  private val statements = new AtomicLong()
  private val totalNanos = new AtomicLong()
  private val slowest = new AtomicReference[Option[Timing]](None)

  override def logEnterDatabase(context: IContext, query: String): Future[Object] =
    CompletableFuture.completedFuture(Started(query, System.nanoTime()))

  override def logExitDatabase(context: IContext, profileFuture: Future[Object]): Unit =
    Option(profileFuture).map(_.get()) match {
      case Some(Started(query, startNanos)) =>
        val elapsed = System.nanoTime() - startNanos
        statements.incrementAndGet()
        totalNanos.addAndGet(elapsed)
        slowest.updateAndGet(current => if (current.forall(_.nanos < elapsed)) Some(Timing(query, elapsed)) else current)
      case _ =>
    }

  /** Number of statements measured. */
  def getStatementCount: Long = statements.get()

  /** Total time in milliseconds the measured statements spent in the database. */
  def getTotalMillis: Long = totalNanos.get() / 1000000L

  /** The slowest statement measured and its time in milliseconds. */
  def getSlowestStatement: Option[(String, Long)] = slowest.get().map(t => (t.query, t.nanos / 1000000L))
}

object DatabaseProfilerImpl {
  private final case class Started(query: String, startNanos: Long)
  private final case class Timing(query: String, nanos: Long)
}
