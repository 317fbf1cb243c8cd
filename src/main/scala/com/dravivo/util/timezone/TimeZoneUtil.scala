package com.dravivo.util.timezone

import java.util.TimeZone

/**
 * Time zones the runtime uses.
 */
object TimeZoneUtil {

  /** The UTC time zone. */
  def getUTCTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
}
