/*
 * Turns a logical Select plan into a legacy SelectQuery. Converter supplies the domain model
 * utility and mixes in the three tree converter traits.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.query.plans.logical._

object Converter {
	def convert(select: Select, domainModelUtil: IDomainModelUtil) = select.convert(domainModelUtil)

	/**
	 * With Converter._ imported, callers can write select.convert(util). Each call builds a new
	 * Converter, so no state carries from one conversion to the next.
	 */
	implicit class SelectWithConverter(select: Select) {
		def convert(domainModelUtil: IDomainModelUtil): SelectQuery = new Converter(domainModelUtil).convert(select)
	}
}

class Converter(
	override val domainModelUtil: IDomainModelUtil
	) extends ConverterHelper with OqlTreeConverter with OqlTreeExprConverter with OqlTreePredicateConverter
