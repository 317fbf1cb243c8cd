package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import java.sql.Timestamp
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * Java routine for HSQLDB: turns a timestamp stored as UTC into the wall-clock time of a time zone.
 * HSQLDB may only call it because the connection bus lists this package in
 * hsqldb.method_class_names; databases that declared the routine earlier still resolve it.
 */
final class DateTimeLocalizationConverter private ()

object DateTimeLocalizationConverter {

  /**
   * A null timestamp gives null and a null zone leaves the value unchanged. Unknown zone ids fall
   * back to GMT, as TimeZone.getTimeZone does.
   */
  def toLocalDateTime(utcDateTime: Timestamp, timeZoneId: String): Timestamp =
    if (utcDateTime == null || timeZoneId == null) utcDateTime
    else {
      val zone = TimeZone.getTimeZone(timeZoneId).toZoneId
      val local = utcDateTime.toLocalDateTime.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime
      Timestamp.valueOf(local)
    }
}
