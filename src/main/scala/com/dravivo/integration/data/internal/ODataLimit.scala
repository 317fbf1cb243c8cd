package com.dravivo.integration.data.internal

/**
 * The daily maximum of objects retrieved from consumed OData services, read on every retrieve
 * (None: no maximum). The start reads it from the setting "ODataDailyObjectLimit".
 */
final class ODataLimit(limit: () => Option[Long]) {
  def apply(): Option[Long] = limit()
}

object ODataLimit {
  def apply(limit: => Option[Long]): ODataLimit = new ODataLimit(() => limit)
}
