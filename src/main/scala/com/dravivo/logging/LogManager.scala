package com.dravivo.logging

import java.io.PrintStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * The log manager: every node writes one line per message ("time LEVEL node: message", then the
 * stack trace of an exception) to out, standard error unless given. Each node has its own level
 * (the default level unless set), and a thread can suppress its messages below a level for a
 * while.
 */
class LogManager(defaultLevel: LogLevel = LogLevel.INFO, out: PrintStream = System.err) extends ILogManager {
  private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
  private val nodes = new ConcurrentHashMap[String, LogNode]()
  private val levels = new ConcurrentHashMap[String, LogLevel]()
  private val suppressedBelow = new ThreadLocal[LogLevel]
  private val subscribers = new java.util.concurrent.CopyOnWriteArrayList[LogSubscriber]()

  override def registerLogSubscriber(subscriber: LogSubscriber): Unit = subscribers.add(subscriber)

  override def getLogNode(name: String): ILogNode = nodes.computeIfAbsent(name, n => new LogNode(n))

  /** Sets the level of one node; messages below it are dropped. */
  def setLogLevel(nodeName: String, level: LogLevel): Unit = levels.put(nodeName, level)

  def getLogLevel(nodeName: String): LogLevel = levels.getOrDefault(nodeName, defaultLevel)

  override def suppressLogMessagesInThreadBelow[T](level: LogLevel, action: () => T): T = {
    val previous = suppressedBelow.get
    if (previous == null || level > previous) suppressedBelow.set(level)
    try action()
    finally {
      if (previous == null) suppressedBelow.remove() else suppressedBelow.set(previous)
    }
  }

  /** False when the level is below what this thread suppresses. */
  private def notSuppressed(level: LogLevel): Boolean = {
    val suppressed = suppressedBelow.get
    suppressed == null || level >= suppressed
  }

  private class LogNode(name: String) extends ILogNode {
    override def getName: String = name

    override def unsubscribe(): Unit = nodes.remove(name, this)

    override def isEnabled(level: LogLevel): Boolean =
      level != LogLevel.NONE && level >= getLogLevel(name) && notSuppressed(level)

    override def log(level: LogLevel, message: Any, e: Throwable): Unit = {
      if (isEnabled(level)) out.synchronized {
        out.println(s"${LocalDateTime.now.format(timeFormat)} ${level.name} $name: ${String.valueOf(message)}")
        if (e != null) e.printStackTrace(out)
        out.flush()
      }
      if (level != LogLevel.NONE && notSuppressed(level))
        subscribers.forEach(s => if (level >= s.getLogLevel) s.processMessage(level, name, message, e))
    }
  }
}
