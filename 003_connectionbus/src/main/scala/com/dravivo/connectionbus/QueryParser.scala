package com.dravivo.connectionbus

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

/**
  * The QueryParser is used by the ConnectionBus for transforming string based queries to Select Objects.
  */
trait QueryParser {

  /**
   * Optional flags default to off and reserved names to an empty set, so callers may pass only the
   * query string.
   */
  def parseXPathQuery(xpath: String, reservedNames: Set[String] = Set(), parseQueryAsConstraintQuery: Boolean = false, limitedXPath: Boolean = false): SelectQuery
  def parseOQLQuery(oql: String): SelectQuery
  def parseIDListQuery(identifiers: List[IDravivoIdentifier]): SelectQuery
  def parseAutoNumberQuery(autoNumberPrimitive: IMetaPrimitive): SelectQuery

}
