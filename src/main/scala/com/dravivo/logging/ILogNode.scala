package com.dravivo.logging

/**
 * A named log node. Messages below the node's level, or below the level suppressed on the
 * calling thread, are dropped.
 */
trait ILogNode {
  def getName: String

  def log(level: LogLevel, message: Any): Unit = log(level, message, null)
  def log(level: LogLevel, message: Any, e: Throwable): Unit
  def isEnabled(level: LogLevel): Boolean

  def trace(message: Any): Unit = log(LogLevel.TRACE, message)
  def trace(message: Any, e: Throwable): Unit = log(LogLevel.TRACE, message, e)
  def debug(message: Any): Unit = log(LogLevel.DEBUG, message)
  def debug(message: Any, e: Throwable): Unit = log(LogLevel.DEBUG, message, e)
  def info(message: Any): Unit = log(LogLevel.INFO, message)
  def info(message: Any, e: Throwable): Unit = log(LogLevel.INFO, message, e)
  def warn(message: Any): Unit = log(LogLevel.WARNING, message)
  def warn(message: Any, e: Throwable): Unit = log(LogLevel.WARNING, message, e)
  def error(message: Any): Unit = log(LogLevel.ERROR, message)
  def error(message: Any, e: Throwable): Unit = log(LogLevel.ERROR, message, e)
  def critical(message: Any): Unit = log(LogLevel.CRITICAL, message)
  def critical(message: Any, e: Throwable): Unit = log(LogLevel.CRITICAL, message, e)

  /** Drops the node from its log manager (a later getLogNode gives a new one); a node no manager holds keeps nothing. */
  def unsubscribe(): Unit = ()

  def isTraceEnabled(): Boolean = isEnabled(LogLevel.TRACE)
  def isDebugEnabled(): Boolean = isEnabled(LogLevel.DEBUG)
}
