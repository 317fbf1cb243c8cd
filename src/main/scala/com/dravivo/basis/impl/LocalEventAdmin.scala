package com.dravivo.basis.impl

import com.dravivo.logging.ILogNode
import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import java.util.concurrent.{CopyOnWriteArrayList, ExecutorService, Executors}
import scala.jdk.CollectionConverters._

/**
 * Hands the runtime's events to the handlers added for their topics, inside the process: sendEvent calls them
 * at once, postEvent on a background thread in the order posted. A topic ending in a slash and an asterisk takes every topic
 * below it; an asterisk alone takes all. A failing handler is logged and the others still get the event.
 */
class LocalEventAdmin(logger: ILogNode) extends EventAdmin {
  private val handlers = new CopyOnWriteArrayList[(Seq[String], EventHandler)]()
  private lazy val poster: ExecutorService = Executors.newSingleThreadExecutor { r =>
    val thread = new Thread(r, "Event poster")
    thread.setDaemon(true)
    thread
  }

  def addHandler(handler: EventHandler, topics: String*): Unit = handlers.add((topics, handler))

  def removeHandler(handler: EventHandler): Unit = handlers.removeIf(_._2 eq handler)

  override def sendEvent(event: Event): Unit =
    handlers.asScala.filter { case (topics, _) => topics.exists(matches(_, event.getTopic)) }.foreach { case (_, handler) =>
      try handler.handleEvent(event)
      catch { case e: Exception => logger.error(s"Handling event '${event.getTopic}' failed.", e) }
    }

  override def postEvent(event: Event): Unit = poster.execute(() => sendEvent(event))

  def shutdown(): Unit = poster.shutdown()

  private def matches(pattern: String, topic: String): Boolean =
    pattern == "*" || pattern == topic || (pattern.endsWith("/*") && topic.startsWith(pattern.dropRight(1)))
}
