package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

/**
 * Overrides an inherited timeZone member, so all mixed-in conversions share it.
 */
class Converter(override val timeZone: TimeZone) extends ConverterHelper with SelectQueryConverter
  with SelectColumnConverter with WhereClauseItemConverter
