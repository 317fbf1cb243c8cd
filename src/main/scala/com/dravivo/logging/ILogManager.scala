package com.dravivo.logging

/** Hands out log nodes by name and controls which messages are written. */
trait ILogManager {
  def getLogNode(name: String): ILogNode

  /**
   * Runs action while messages of the calling thread whose level is below level are dropped
   * (NONE drops them all); the previous thread setting is restored afterwards.
   */
  def suppressLogMessagesInThreadBelow[T](level: LogLevel, action: () => T): T

  /** From now on, subscriber also receives the messages of every node at or above its level. */
  def registerLogSubscriber(subscriber: LogSubscriber): Unit
}
