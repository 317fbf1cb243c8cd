/*
 * Wraps a fixed-size thread pool as a Scala ExecutionContext whose factory numbers each pool's
 * threads with its own counter and makes them daemons, so idle pools never hold the JVM open at
 * exit.
 */
package com.dravivo.util

import java.util.concurrent.atomic._
import java.util.concurrent._

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}

object NamedExecutionContext {
  def apply(namePrefix: String, size: Int): ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(size, new Factory(namePrefix)))

  // Creates daemon threads named "<name>-<n>"
  private class Factory(name: String) extends ThreadFactory {
    private val count = new AtomicInteger(0)

    override def newThread(runnable: Runnable): Thread = {
      // The counter increments before use, so the first thread ends in "-1".
      val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
      thread.setDaemon(true)
      thread
    }
  }
}
