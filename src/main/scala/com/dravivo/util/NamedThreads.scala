package com.dravivo.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object NamedThreads {

  /**
   * Creates daemon threads named "<name>-<n>", numbered from 1, so the threads of a pool can be
   * told apart in thread dumps and logs. Daemon threads do not keep the JVM alive when the pool is
   * not shut down.
   */
  class Factory(name: String) extends ThreadFactory {
    private val count = new AtomicInteger(0)

    override def newThread(runnable: Runnable): Thread = {
      val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
      thread.setDaemon(true)
      thread
    }
  }
}
