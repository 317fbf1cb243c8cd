package com.dravivo.jmx.statistics

import com.dravivo.external.connector.RequestHandlerStatistics

/** The requests a request handler has served, as JMX attributes. */
trait RequestHandlerStatisticsMXBean {
  def getRequestCount: Long
}

class RequestHandlerStatisticsMXBeanImpl(statistics: RequestHandlerStatistics) extends RequestHandlerStatisticsMXBean {
  override def getRequestCount: Long = statistics.requestCount
}
