/*
 * Declares convert overloads for selects, subqueries, expressions and predicates, plus the domain
 * model utility. Separately mixed-in traits can call one another's conversions through this shared
 * contract.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumn, SelectQuery, SubQuery, WhereClauseItem}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{Predicate, Subquery}
import com.dravivo.datastorage.query.plans.logical.Select

trait ConverterHelper {

	def convert(select: Select): SelectQuery

	def convert(subquery: Subquery): SubQuery

	def convert(expr: Expression): SelectColumn

	def convert(predicate: Predicate): WhereClauseItem

	def domainModelUtil: IDomainModelUtil
}
