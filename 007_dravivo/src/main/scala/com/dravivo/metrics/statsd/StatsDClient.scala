/*
 * Batches metric strings in a queue and sends each batch to host and port as one newline-joined
 * UTF-8 UDP datagram. A Timer started in the constructor calls run, and so flush, every flushTime
 * milliseconds, and add flushes early once the queue holds more than numberOfItems. The instance
 * lock guards queue access, while encoding and sending happen outside it.
 */
package com.dravivo.metrics.statsd

import java.net._
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.{Timer, TimerTask}

import com.dravivo.metrics._

import scala.collection.mutable

class StatsDClient(
                    val metricsConfiguration: MetricsConfiguration, val host: String, val port: Int, val numberOfItems: Int
                  ) extends TimerTask with MetricsClient {
  private val timer = new Timer()
  // Runs every flushTime; add also flushes when the item threshold is passed.
  timer.schedule(this, metricsConfiguration.flushTime, metricsConfiguration.flushTime)
  private val address = new InetSocketAddress(host, port)
  private val channel = DatagramChannel.open()

  channel.configureBlocking(false)
  channel.setOption(StandardSocketOptions.SO_SNDBUF, int2Integer(4096))

  private val queue = new mutable.Queue[String]()

  override def add(value: String): Unit = {
    this.synchronized {
      queue.enqueue(value)
    }

    // The length is read outside the lock; with numberOfItems 10, the eleventh queued value
    // triggers a flush.
    if (queue.lengthCompare(numberOfItems) > 0) {
      flush()
    }
  }

  override def flush(): Unit = {
    if (this.synchronized {
      queue.nonEmpty
    }) {
      doFlush()
    }
  }

  private def doFlush(): Unit = {
    if (metricsConfiguration.logger != null) {
      metricsConfiguration.logger.debug("Flushing StatsD metrics.")
    }

    val sendValue = this.synchronized {
      // Drains the whole queue in one locked step, so each value is taken by only one flush.
      queue.dequeueAll(_ => true)
    }.mkString("\n")

    val bytes = sendValue.getBytes("utf-8")

    val sendBuffer = ByteBuffer.allocate(bytes.length)
    for (x <- bytes) {
      sendBuffer.put(x)
    }
    sendBuffer.flip()

    channel.send(sendBuffer, address)

    sendBuffer.limit(sendBuffer.capacity())
    sendBuffer.rewind()
  }

  override def run(): Unit = {
    flush()
  }

  override def shutDown(): Unit = {
    timer.cancel()
    while (channel.isConnected) {
      channel.disconnect()
    }
    while (channel.isOpen()) {
      channel.close()
    }
  }
}
