package com.dravivo.external.connector

/** The figures of one request handler of the runtime port. */
trait RequestHandlerStatistics {
  /** The number of requests the handler has served. */
  def requestCount: Long
}
