package com.dravivo.queryparser

import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager
import com.dravivo.queryparser.autonumber.AutoNumberToOQLConverter
import com.dravivo.queryparser.ids.IDListToOQLConverter
import com.dravivo.queryparser.oql.OqlTextToOqlConverter
import com.dravivo.queryparser.xpath.XPathToNqlConverter._
import com.dravivo.queryparser.xpath.XPathToOqlConverter
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap

import scala.jdk.CollectionConverters._

class QueryParserImpl(
                       dsConfig: DataStorageConfiguration,
                       model: Model,
                       logManager: ILogManager) extends QueryParser {
  val QueryParserLogNode = "QueryParser"
  /**
   * Lazy, so getLogNode is not called until something first logs.
   */
  private lazy val logNode = logManager.getLogNode(QueryParserLogNode)

  private def parseXPathQueryOldStyle(
                               xpath: String,
                               parameterMap: IParameterMap,
                               reservedNames: Set[String],
                               parseQueryAsConstraintQuery: Boolean,
                               limitedXPath: Boolean) = {
    new XPathToOqlConverter(model, logNode, xpath, reservedNames.asJava, parameterMap, parseQueryAsConstraintQuery, limitedXPath, dsConfig.limitXPath).convert
  }

  private def parseXPathQueryNewStyle(
                               xpath: String,
                               parseQueryAsConstraintQuery: Boolean,
                               limitedXPath: Boolean) = {
    // The two false flags are always the same here. Only the constraint-query flag varies.
    val toNql = convertToNql(parseQueryAsConstraintQuery, false, false)
    val generateXPath =
      // For limited XPath, the mathematical-operator check runs on the parsed tree before
      // optimize. It uses the configured limitXPath setting.
      if (limitedXPath)
        parseXPath andThen
          verifyForMathematicalOperators(dsConfig.limitXPath, logNode) andThen
          optimize(model) andThen
          toNql
      else
        parseXPath andThen
          optimize(model) andThen
          toNql

    val select = generateXPath(xpath)

    // The guard skips building the message when debug logging is off.
    if (logNode.isDebugEnabled)
      logNode.debug("Parsed XPath query '" + xpath + "' resulted in OQL: " + select + "'")

    select
  }

  override def parseXPathQuery(
                                xpath: String,
                                parameterMap: IParameterMap,
                                reservedNames: Set[String] = Set(),
                                parseQueryAsConstraintQuery: Boolean = false,
                                limitedXPath: Boolean = false) =
    // Only the old-style converter is used. It receives the caller's reservedNames and parameter
    // map.
    parseXPathQueryOldStyle(xpath, parameterMap, reservedNames, parseQueryAsConstraintQuery, limitedXPath)

  override def parseXPathQueryNew(
                                   xpath: String,
                                   parameterMap: ParameterMap,
                                   parseQueryAsConstraintQuery: Boolean = false,
                                   limitedXPath: Boolean = false) =
    // Both conversions are by-name, so neither runs here. Each runs on the first request for its
    // form, so asking for both parses the XPath twice. The old style gets no reserved names. The
    // new style never sees parameterMap, which is only stored on the result.
    new ParseableResult(
      parseXPathQueryOldStyle(xpath, parameterMap, Set.empty, parseQueryAsConstraintQuery, limitedXPath),
      parseXPathQueryNewStyle(xpath, parseQueryAsConstraintQuery, limitedXPath),
      parameterMap)

  override def parseOQLQuery(oql: String) = OqlTextToOqlConverter.convert(logNode, oql)

  override def parseIDListQuery(entityName: String, identifiers: List[Long]) = IDListToOQLConverter.convert(logNode, entityName, identifiers)

  override def parseAutoNumberQuery(entityName: String, attributeName: String) = AutoNumberToOQLConverter.convert(model, entityName, attributeName)
}
