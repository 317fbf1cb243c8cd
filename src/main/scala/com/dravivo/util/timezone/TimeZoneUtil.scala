package com.dravivo.util.timezone

import java.util.TimeZone

/**
 * Time zones the runtime uses.
 */
object TimeZoneUtil {

  /** The UTC time zone. */
  def getUTCTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")

  /** The time zone of the context's session; UTC when the session has none. */
  def getSessionTimeZone(context: com.dravivo.systemwideinterfaces.core.IContext): TimeZone =
    Option(context).flatMap(c => Option(c.getSession())).flatMap(s => Option(s.getTimeZone())).getOrElse(getUTCTimeZone())
}
