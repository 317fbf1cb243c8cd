package com.dravivo.logging

/**
 * Severity of a log message, from TRACE (lowest) to CRITICAL (highest). NONE ranks above every
 * message level: a threshold of NONE lets no message through.
 */
sealed abstract class LogLevel(val name: String, val rank: Int) extends Ordered[LogLevel] {
  override def compare(that: LogLevel): Int = Integer.compare(rank, that.rank)
  override def toString: String = name
}

object LogLevel {
  case object TRACE extends LogLevel("TRACE", 0)
  case object DEBUG extends LogLevel("DEBUG", 1)
  case object INFO extends LogLevel("INFO", 2)
  case object WARNING extends LogLevel("WARNING", 3)
  case object ERROR extends LogLevel("ERROR", 4)
  case object CRITICAL extends LogLevel("CRITICAL", 5)
  case object NONE extends LogLevel("NONE", 6)
}
