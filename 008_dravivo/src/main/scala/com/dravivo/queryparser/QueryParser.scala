package com.dravivo.queryparser

import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap

trait QueryParser {

  def parseXPathQuery(xpath: String,
                      parameterMap: IParameterMap,
                      parseQueryAsConstraintQuery: Boolean = false,
                      limitedXPath: Boolean = false): QueryParseResult

  /**
   * Parses an XPath for the query handling itself (such as the XPath constraint of an access
   * rule); dravivo10Behavior chooses how a NULL predicate is read.
   */
  def parseXPathQueryNew(xpath: String,
                         parameterMap: ParameterMap,
                         parseQueryAsConstraintQuery: Boolean = false,
                         dravivo10Behavior: Boolean = false): QueryParseResult

  def parseOQLQuery(oql: String, parameterMap: ParameterMap): QueryParseResult

  /** The select of the objects with these ids, with the parameter map holding the ids. */
  def parseIDListQuery(entityName: String, identifiers: List[Long]): (Select, ParameterMap)

  def parseAutoNumberQuery(entityName: String, attributeName: String): Select
}

/**
 * A parsed query with the values of its parameters. The legacy SelectQuery form is derived on
 * request, through a converter that is only built then.
 */
class QueryParseResult(val query: Select, val parameterMap: ParameterMap) {

  def getQuery: Select = query

  def getSelectQuery(toLegacyOqlConverter: => ToLegacyOqlConverter): SelectQuery =
    toLegacyOqlConverter.convert(query).setPreDefinedParameterValues(parameterMap)

  def getSelect(fromLegacyOqlConverter: => FromLegacyOqlConverter): Select = query

  /** The select is immutable, so the copy shares it. */
  def copy(): QueryParseResult = new QueryParseResult(query, parameterMap)

  override def toString: String = String.valueOf(query)
}

/**
 * A parse result made from an already built select.
 */
class SelectResult(select: Select, parameterMap: ParameterMap) extends QueryParseResult(select, parameterMap)
