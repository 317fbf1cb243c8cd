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
                      reservedNames: Set[String] = Set(),
                      parseQueryAsConstraintQuery: Boolean = false,
                      limitedXPath: Boolean = false): SelectQuery

  def parseXPathQueryNew(xpath: String,
                         parameterMap: ParameterMap,
                         parseQueryAsConstraintQuery: Boolean = false,
                         limitedXPath: Boolean = false): QueryParseResult

  def parseOQLQuery(oql: String): SelectQuery

  def parseIDListQuery(entityName: String, identifiers: List[Long]): SelectQuery

  def parseAutoNumberQuery(entityName: String, attributeName: String): SelectQuery
}

/**
 * A parsed query that can be read as the legacy SelectQuery or as a Select. Converters are
 * by-name, so one is only built when that form has to be derived from the other.
 */
sealed trait QueryParseResult {
  def getSelectQuery(toLegacyOqlConverter: => ToLegacyOqlConverter): SelectQuery
  def getSelect(fromLegacyOqlConverter: => FromLegacyOqlConverter): Select
  def copy(): QueryParseResult
  def parameterMap: ParameterMap
}

case class SelectQueryResult(selectQuery: SelectQuery) extends QueryParseResult {
  override def getSelectQuery(toLegacyOqlConverter: => ToLegacyOqlConverter) = selectQuery

  override def getSelect(fromLegacyOqlConverter: => FromLegacyOqlConverter) =
    fromLegacyOqlConverter.convert(selectQuery)

  /**
   * Clones the query so the copy and the original do not share one SelectQuery instance.
   */
  override def copy(): QueryParseResult = SelectQueryResult(selectQuery.clone())
  override def parameterMap = selectQuery.getPreDefinedParameterValues
}

case class SelectResult(select: Select, parameterMap: ParameterMap) extends QueryParseResult {
  override def getSelectQuery(toLegacyOqlConverter: => ToLegacyOqlConverter) =
    // Converts again on every call, then attaches the stored parameter map to the result.
    toLegacyOqlConverter.convert(select).setPreDefinedParameterValues(parameterMap)

  override def getSelect(fromLegacyOqlConverter: => FromLegacyOqlConverter) = select

  /**
   * Returns itself, so copies share the same Select.
   */
  override def copy(): QueryParseResult = this
}

// Holds both query representations, each built only when first requested
class ParseableResult(
                       createSelectQuery: => SelectQuery,
                       createSelect: => Select,
                       val parameterMap: ParameterMap) extends QueryParseResult {

  /**
   * Each by-name constructor argument runs at most once per instance, on the first get of that
   * form.
   */
  private val selectQuery = new LazyObject(createSelectQuery)
  private val select = new LazyObject(createSelect)

  override def getSelectQuery(toLegacyOqlConverter: => ToLegacyOqlConverter) = selectQuery.get

  override def getSelect(fromLegacyOqlConverter: => FromLegacyOqlConverter) = select.get

  /**
   * Arguments are by-name, so the original's cache is checked when the copy first asks. A built
   * SelectQuery is cloned, a built Select is shared, and anything unbuilt reruns the original
   * thunk.
   */
  override def copy(): QueryParseResult = new ParseableResult(
    selectQuery.peek.map(_.clone()).getOrElse(createSelectQuery),
    select.peek.getOrElse(createSelect),
    parameterMap)

  /**
   * Forces both forms to be built. Runs of newlines, spaces and tabs become single spaces.
   */
  override def toString = "Parsed result: \n - old: " + selectQuery.get + "\n - new: " + select.get.toString.replaceAll("[\n \t]+", " ")

  // Evaluates compute once on the first get and caches the result
  private class LazyObject[A](compute: => A) {
    private var option: Option[A] = None

    /**
     * If compute throws, option stays None and the next get retries. There is no locking, so two
     * first gets at once can both run compute.
     */
    def get = option.getOrElse {
      val result = compute
      option = Some(result)
      result
    }

    /**
     * Never runs compute.
     */
    def peek = option
  }

}
