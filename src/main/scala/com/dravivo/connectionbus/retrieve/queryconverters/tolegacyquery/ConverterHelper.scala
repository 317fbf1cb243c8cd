package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumn, SelectQuery, SubQuery, WhereClauseItem}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{Predicate, Subquery}
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

/**
 * What the converter traits share: the conversions of each part, so every trait can convert the
 * parts the others handle (overloads are chosen by the static type of the argument), and the
 * settings of the conversion.
 */
trait ConverterHelper {

  def convert(select: Select): SelectQuery

  def convert(subquery: Subquery): SubQuery

  def convert(expr: Expression): SelectColumn

  def convert(predicate: Predicate): WhereClauseItem

  def domainModelUtil: IDomainModelUtil

  /** Maps entity and member names onto table and column names. */
  def mapper: DatabaseSpecificNameMapping.ConverterMapper

  def dbType: Option[DbmsType]

  def fromLegacySelect: Option[Select]

  def schema: Option[EntityQuerySchema]
}
