/*
 * Mixes the legacy-query conversion traits into one converter that uses the given time zone and
 * sets no DBMS type.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

import com.dravivo.connectionbus.connections.jdbc.DbmsType

class Converter(override val timeZone: TimeZone) extends ConverterHelper with SelectQueryConverter
  with SelectColumnConverter with WhereClauseItemConverter with ValueExprConverter {
  override val dbType: Option[DbmsType] = None
}
