package com.dravivo.jmx.statistics

import com.dravivo.basis.component.InternalCore

/** Session figures of the runtime, as JMX attributes. */
trait SessionInformationMXBean {
  /** The number of concurrent sessions the licence allows (0: no limit). */
  def getNumberConcurrentSessions: Long
}

class SessionInformationMXBeanImpl(core: InternalCore) extends SessionInformationMXBean {
  override def getNumberConcurrentSessions: Long = core.getNumberConcurrentSessions
}
