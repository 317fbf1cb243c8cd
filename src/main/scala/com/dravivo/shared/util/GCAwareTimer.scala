package com.dravivo.shared.util

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeoutException

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.jdk.CollectionConverters._

/**
 * Waits with a timeout that does not count time the JVM spent in garbage collection: when the
 * timeout runs out, the wait is extended by the collection time that passed meanwhile, so a long
 * GC pause does not make an operation time out.
 */
object GCAwareTimer {

  private def totalGcMillis: Long =
    ManagementFactory.getGarbageCollectorMXBeans.asScala.map(bean => math.max(0L, bean.getCollectionTime)).sum

  /**
   * The result of future, waiting at most timeoutMillis not counting GC time. Throws
   * TimeoutException when it is not done by then, or the future's own exception when it failed.
   */
  def await[T](future: Future[T], timeoutMillis: Long): T = {
    val start = System.nanoTime
    val gcAtStart = totalGcMillis
    var remaining = math.max(0L, timeoutMillis)
    var done = false
    while (!done) {
      try {
        Await.ready(future, remaining.millis)
        done = true
      } catch {
        case e: TimeoutException =>
          val elapsed = (System.nanoTime - start) / 1000000L
          val gcTime = totalGcMillis - gcAtStart
          remaining = timeoutMillis - (elapsed - gcTime)
          if (remaining <= 0) throw e
      }
    }
    future.value.get.get
  }
}
