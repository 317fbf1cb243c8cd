/*
 * Turns XPath, OQL text, id lists and autonumber requests into Select plans, with the XPath and
 * OQL results paired with a ParameterMap in a QueryParseResult. Both XPath entry points share
 * parseXPath, which composes parsing, an optional operator check, model-based optimization and NQL
 * conversion into one function applied to the text. The OQL, id-list and autonumber paths hand
 * their input straight to their own converters. The log node is resolved lazily, on first use.
 */
package com.dravivo.queryparser

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.logging.ILogManager
import com.dravivo.queryparser.autonumber.AutoNumberToOQLConverter
import com.dravivo.queryparser.ids.IDListToOQLConverter
import com.dravivo.queryparser.nql.OqlTextToNqlConverter
import com.dravivo.queryparser.xpath.XPathToNqlConverter
import com.dravivo.queryparser.xpath.XPathToNqlConverter._
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap


class QueryParserImpl(
                       dsConfig: DataStorageConfiguration,
                       model: Model,
                       logManager: ILogManager) extends QueryParser {
  val QueryParserLogNode = "QueryParser"
  /**
   * Being lazy, constructing the parser never calls the log manager; the node is fetched on the
   * first parse or debug check.
   */
  private lazy val logNode = logManager.getLogNode(QueryParserLogNode)

  private def parseXPath(xpath: String,
                         parseQueryAsConstraintQuery: Boolean,
                         limitedXPath: Boolean,
                         dravivo10Behavior: Boolean): Select = {
    // The NQL step is built first from both flags, so it is the same final stage for either chain
    // below.
    val toNql = convertToNql(parseQueryAsConstraintQuery, dravivo10Behavior)
    val generateXPath =
      // Limited XPath adds a check for mathematical operators, driven by dsConfig.limitXPath,
      // before optimization; the unlimited chain skips it entirely.
      if (limitedXPath)
        XPathToNqlConverter.parseXPath andThen
          verifyForMathematicalOperators(dsConfig.limitXPath, logNode) andThen
          optimize(model) andThen
          toNql
      else
        XPathToNqlConverter.parseXPath andThen
          optimize(model) andThen
          toNql

    val select = generateXPath(xpath)

    // The guard avoids building the message string when debug logging is off.
    if (logNode.isDebugEnabled)
      logNode.debug("Parsed XPath query '" + xpath + "' resulted in OQL: " + select + "'")

    select
  }

  override def parseXPathQuery(
                                xpath: String,
                                parameterMap: IParameterMap,
                                parseQueryAsConstraintQuery: Boolean = false,
                                limitedXPath: Boolean = false): QueryParseResult =
    // This entry point reads dravivo10Behavior from the configuration instead of taking it from
    // the caller.
    new QueryParseResult(parseXPath(xpath, parseQueryAsConstraintQuery, limitedXPath, dsConfig.dravivo10Behavior()),
      toParameterMap(parameterMap))

  override def parseXPathQueryNew(
                                   xpath: String,
                                   parameterMap: ParameterMap,
                                   parseQueryAsConstraintQuery: Boolean = false,
                                   dravivo10Behavior: Boolean = false): QueryParseResult =
    // The limited-XPath check is never applied on this path.
    new QueryParseResult(parseXPath(xpath, parseQueryAsConstraintQuery, limitedXPath = false, dravivo10Behavior),
      toParameterMap(parameterMap))

  override def parseOQLQuery(oql: String, parameterMap: ParameterMap): QueryParseResult =
    // The converter can yield something other than a Select, such as a union, which this method
    // rejects instead of returning.
    OqlTextToNqlConverter.convert(logNode, oql) match {
      case select: Select => new QueryParseResult(select, toParameterMap(parameterMap))
      case _ => throw new ConnectionBusRuntimeException(s"Retrieving by OQL with UNION is not supported: $oql")
    }

  override def parseIDListQuery(entityName: String, identifiers: List[Long]): (Select, ParameterMap) =
    IDListToOQLConverter.convert(logNode, entityName, identifiers)

  override def parseAutoNumberQuery(entityName: String, attributeName: String): Select =
    AutoNumberToOQLConverter.convert(model, entityName, attributeName)

  /** A missing parameter map is an empty one. */
  private def toParameterMap(parameterMap: IParameterMap): ParameterMap = parameterMap match {
    case null => new ParameterMap
    case map: ParameterMap => map
    // Only ParameterMap instances pass through unchanged; any other IParameterMap implementation
    // fails instead of being converted.
    case other => throw new ConnectionBusRuntimeException(s"Unsupported parameter map type: ${other.getClass.getName}")
  }
}
