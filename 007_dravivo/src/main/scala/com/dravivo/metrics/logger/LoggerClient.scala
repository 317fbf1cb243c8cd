/*
 * Implements MetricsClient by writing each added value straight to the given log node at trace
 * level.
 */
package com.dravivo.metrics.logger

import com.dravivo.logging.ILogNode
import com.dravivo.metrics._

class LoggerClient(
                    val metricsConfiguration: MetricsConfiguration, val logger: ILogNode
                  ) extends MetricsClient {

  override def add(value: String): Unit = {
    logger.trace(value)
  }

  /**
   * Nothing is buffered, so there is nothing to flush.
   */
  override def flush(): Unit = {}

  def shutDown(): Unit = logger.unsubscribe()
}
