package com.dravivo.webui.model.forms

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ClassInfo, ModelElementImpl, ModelReader}
import org.json.JSONObject

import java.util
import scala.jdk.CollectionConverters._

/**
 * A page of a module in the plainest form the web UI needs: its name and the data its list widgets retrieve, each
 * by a query the client names by id (an XPath query, or a microflow that gives the objects).
 */
class ModelPage(name: String, retrievalQueries: List[ModelRetrievalQuery], microflowQueries: List[ModelMicroflowQuery])
  extends ModelDocument {

  adopt(retrievalQueries)
  adopt(microflowQueries)

  override def getName: String = name

  def getRetrievalQueries: util.List[ModelRetrievalQuery] = retrievalQueries.asJava

  def getMicroflowQueries: util.List[ModelMicroflowQuery] = microflowQueries.asJava
}

/** What a list widget of a page retrieves, named by the query id the client sends. */
trait ModelListQuery {
  def getQueryId: String

  def getWidgetName: String

  /** The qualified name of the page holding the widget. */
  def getPageName: String

  /** The associations (qualified names) whose objects the widget shows besides the retrieved ones. */
  def getUsedAssociations: util.List[String]
}

/** What a list widget of a page retrieves by XPath: the objects of xpath, with the associations the widget shows. */
class ModelRetrievalQuery(queryId: String, widgetName: String, xpath: String, usedAssociations: List[String]) extends ModelElementImpl with ModelListQuery {

  def getQueryId: String = queryId

  def getWidgetName: String = widgetName

  def getPageName: String = Option(getContainer).collect { case page: ModelPage => page.getQualifiedName }.orNull

  /** The XPath query, e.g. "//Shop.Customer[Active = true()]"; "[%CurrentObject%]" stands for the page's object. */
  def getXPath: String = xpath

  def getUsedAssociations: util.List[String] = usedAssociations.asJava
}

/** What a list widget of a page gets from a microflow (its qualified name). */
class ModelMicroflowQuery(queryId: String, widgetName: String, microflow: String, usedAssociations: List[String]) extends ModelElementImpl with ModelListQuery {

  def getQueryId: String = queryId

  def getWidgetName: String = widgetName

  def getPageName: String = Option(getContainer).collect { case page: ModelPage => page.getQualifiedName }.orNull

  def getMicroflow: String = microflow

  def getUsedAssociations: util.List[String] = usedAssociations.asJava
}

/**
 * The web UI's model types as the model data file gives them:
 * {"$type": "Forms$Page", "name": "Customers", "retrievalQueries": [{"id": "q1", "widgetName": "grid", "xpath": "//Shop.Customer",
 *  "usedAssociations": []}], "microflowQueries": [{"id": "q2", "widgetName": "list", "microflow": "Shop.GetCustomers"}]}
 */
object ModelPage {
  val Page = "Forms$Page"
  val RetrievalQuery = "Forms$RetrievalQuery"
  val MicroflowQuery = "Forms$MicroflowQuery"

  private def strings(json: JSONObject, key: String): List[String] =
    Option(json.optJSONArray(key)).map(a => (0 until a.length).map(a.getString).toList).getOrElse(Nil)

  val classes: Map[String, ClassInfo] = Map(
    Page -> ClassInfo(classOf[ModelPage], (json, r: ModelReader) =>
      new ModelPage(json.getString("name"),
        r.readAll[ModelRetrievalQuery](json, "retrievalQueries", RetrievalQuery),
        r.readAll[ModelMicroflowQuery](json, "microflowQueries", MicroflowQuery))),
    RetrievalQuery -> ClassInfo(classOf[ModelRetrievalQuery], (json, _: ModelReader) =>
      new ModelRetrievalQuery(json.getString("id"), json.optString("widgetName", ""), json.getString("xpath"), strings(json, "usedAssociations"))),
    MicroflowQuery -> ClassInfo(classOf[ModelMicroflowQuery], (json, _: ModelReader) =>
      new ModelMicroflowQuery(json.getString("id"), json.optString("widgetName", ""), json.getString("microflow"), strings(json, "usedAssociations")))
  )
}
