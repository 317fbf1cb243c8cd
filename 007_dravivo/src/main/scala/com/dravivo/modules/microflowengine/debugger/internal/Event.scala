/*
 * Debugger event messages: one carrying a paused microflow, and two payload-free signals for
 * stopping debugging and for session takeover.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import com.dravivo.modules.microflowengine.debugger.PausedMicroflow

abstract class Event()

case class PausedMicroflowEvent(pausedMicroflow: PausedMicroflow) extends Event

case object StopDebuggingEvent extends Event

case object SessionTakeoverEvent extends Event
