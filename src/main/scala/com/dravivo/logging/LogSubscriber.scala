package com.dravivo.logging

/**
 * Receives the log messages of every node at or above its level, besides the log manager's own output
 * (registered with ILogManager.registerLogSubscriber).
 */
trait LogSubscriber {
  def getName: String

  def getLogLevel: LogLevel

  def processMessage(level: LogLevel, nodeName: String, message: Any, e: Throwable): Unit
}
