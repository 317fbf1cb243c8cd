package com.dravivo.webui

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.model.forms.ModelRetrievalQuery
import com.dravivo.webui.schemas.FullObjectSchema

import scala.jdk.CollectionConverters._

/** The objects a query retrieves: the count without paging, the ids of the page asked for, and all objects sent. */
case class QueryResult(count: Long, requestedObjectIds: Seq[IDravivoIdentifier], allObjects: Seq[IDravivoObject])

/** Retrieves the data of list widgets through the connection bus, with the access rights of the context's user. */
class RetrieveUtils(core: InternalCore, schemeManager: SchemeManager) {

  /**
   * The rows of the XPath query (with the total count when returnCount); none when the bus gives no table. This
   * runtime has no calculated attributes, so includeCalculatedAttributes changes nothing.
   */
  def retrieveByXPathRaw(context: Context, xpath: String, schema: RetrievalSchema, returnCount: Boolean, includeCalculatedAttributes: Boolean): Option[DataTable] = {
    val connectionBus = context.getSession.getComponent.connectionBus
    val request: XPathTextGetRequest = connectionBus.createXPathTextGetRequest()
    request.setQuery(xpath)
    request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
    request.setRetrievalSchema(schema)
    request.setRetrieveCount(returnCount)
    request.setSecurityDisabled(context.isSudo())
    connectionBus.doRequest(context, request)
  }

  /** The objects of the query's page, and the objects its used associations point at. */
  def retrieveByXPath(context: Context, xpath: String, query: ModelRetrievalQuery, offset: Long, amount: Long,
                      sort: Seq[(String, ISortExpression.SortDirection)]): QueryResult = {
    val schema = core.createRetrievalSchema()
    schema.setMetaObjectName(com.dravivo.webui.actions.ActionUtil.getObjectType(xpath))
    schema.setOffset(offset)
    schema.setAmount(amount)
    sort.foreach { case (member, direction) => schema.addSortExpression(member, direction) }
    val table = retrieveByXPathRaw(context, xpath, schema, returnCount = true, includeCalculatedAttributes = false)
    val objects = table.toSeq.flatMap(_.getRows.asScala).map(schemeManager.getInstance(context, _))
    val associated = objects.flatMap(FullObjectSchema.getAssociatedObjects(query, core, context, _))
    QueryResult(table.map(_.getTotalRowCount).getOrElse(0L), objects.map(_.getId()), (objects ++ associated).distinct)
  }
}
