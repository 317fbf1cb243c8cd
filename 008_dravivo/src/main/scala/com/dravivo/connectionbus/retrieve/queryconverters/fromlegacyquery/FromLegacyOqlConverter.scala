/*
 * Concrete converter that mixes the helper with the select-query, column, where-clause and value
 * converter traits, supplying a time zone and an optional DBMS type.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

import com.dravivo.connectionbus.connections.jdbc.DbmsType

class FromLegacyOqlConverter(override val timeZone: TimeZone, override val dbType:Option[DbmsType] = Option.empty) extends ConverterHelper
  with SelectQueryConverter
  with SelectColumnConverter
  with WhereClauseItemConverter
  with ValueExprConverter
