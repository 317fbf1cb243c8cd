package com.dravivo.metrics

import com.dravivo.logging.ILogNode

/** Sends metric values (lines in the StatsD form) somewhere: add queues one, flush sends the queued ones. */
trait MetricsClient {
  def add(value: String): Unit

  def flush(): Unit

  def shutDown(): Unit
}

/** How metrics clients send: the milliseconds after which queued values are flushed, and the log node that reports it (may be null). */
final case class MetricsConfiguration(flushTime: Long, logger: ILogNode)
