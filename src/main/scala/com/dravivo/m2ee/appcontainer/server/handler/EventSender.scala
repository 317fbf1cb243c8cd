package com.dravivo.m2ee.appcontainer.server.handler

import com.dravivo.m2ee.api.IMxRuntime

/** Tells the runtime of events of the app container's server (for now: it is low on resources). */
class EventSender(runtime: IMxRuntime) {
  def sendLowOnResources(): Unit = runtime.notifyLowOnResources()
}

object EventSender {
  @volatile private var instance: EventSender = _

  /** The sender of the running app container; null while none runs. */
  def getInstance: EventSender = instance

  def setInstance(sender: EventSender): Unit = instance = sender
}
