package com.dravivo.modules.microflowengine.debugger.internal

import java.util
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.dravivo.modules.microflowengine.debugger.PausedMicroflow

class EventPusher(timeoutSeconds: Int) {

  /**
   * Unbounded queue, so the send methods never block and add never fails for lack of capacity.
   */
  private val queue: LinkedBlockingQueue[Event] = new LinkedBlockingQueue[Event]

  /**
    * Returns all queued up events. If there are no events available immediately, blocks for up to
    * timeoutSeconds until at least one event becomes available; returns an empty list on timeout.
    */
  def pollEvents: util.ArrayList[Event] = {
    val firstElementOpt: Option[Event] = try {
      // poll returns null on timeout; Option turns that into None.
      Option(queue.poll(timeoutSeconds, TimeUnit.SECONDS))
    } catch {
      // If poll is interrupted we return as if it timed out.
      case ex: InterruptedException => None
    }
    val events: util.ArrayList[Event] = new util.ArrayList[Event]
    firstElementOpt.foreach(ev => {
        // Only if first one is successful do we take all remaining.
        events.add(ev)
        // drainTo takes only what is queued right now, without waiting, and keeps the order events
        // were sent in.
        queue.drainTo(events)
    })
    events
  }

  def sendPausedMicroflowEvent(pausedMicroflow: PausedMicroflow): Unit = {
    queue.add(PausedMicroflowEvent(pausedMicroflow))
  }

  def sendStopDebuggingEvent(): Unit = {
    queue.add(StopDebuggingEvent)
  }

  def sendSessionTakeoverEvent(): Unit = {
    queue.add(SessionTakeoverEvent)
  }
}
