/*
 * Declares the contract shared by the legacy OQL converter traits: overloaded convert methods that
 * turn values, select queries, columns and where-clause items into datastorage query types, along
 * with the target DBMS and the time zone.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{LeafExpr, Predicate}
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.connectionbus.retrieve.query.oql._

trait ConverterHelper{

  val dbType: Option[DbmsType]

  /**
   * Defaults to UTC, and FromLegacyOqlConverter replaces it with its constructor argument.
   */
  def timeZone: TimeZone =
    TimeZone.getTimeZone("UTC")

  /** LeafExpr converters **/
  def convert(a: Value): LeafExpr

  /** Select converters **/
  def convert(query: SelectQuery): Select

  /** Expression Converters **/
  def convert(column: SelectColumn): Expression

  /** Predicate Converters **/
  def convert(whereClauseItem: WhereClauseItem): Predicate

}
