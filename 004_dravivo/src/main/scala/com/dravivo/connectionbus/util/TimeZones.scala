/*
 * Returns a time zone only for IDs the JVM lists as available, so unknown IDs give None rather
 * than GMT.
 */
package com.dravivo.connectionbus.util

import java.util.TimeZone

object TimeZones {
  private val availableTimeZones: Set[String] = TimeZone.getAvailableIDs.toSet

  def get(timeZone: String): Option[TimeZone] = {
    if (availableTimeZones.contains(timeZone)) {
      Some(TimeZone.getTimeZone(timeZone))
    } else {
      None
    }
  }
}
