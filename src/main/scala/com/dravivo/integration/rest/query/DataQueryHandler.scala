package com.dravivo.integration.rest.query

import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.datastorage.{QueryBuilder, Row}
import com.dravivo.datastorage.QueryBuilder.{EntityColumn, SortColumn}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.Select
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.{ModelDataAttribute, ModelSystemIdDataAttribute}
import com.dravivo.integration.rest.ODataException
import com.dravivo.integration.rest.odata.representation.FeedSerialization
import com.dravivo.integration.rest.odata.serialization.ODataSerialization
import com.dravivo.integration.service.ResourceNotFoundResponse
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.paths.Paths

import scala.jdk.CollectionConverters._

/**
 * Answers a query of entities: its XPath (from the resource path and $filter) is retrieved through
 * the connection bus with the columns of the published attributes, sorted by $orderby and paged by
 * $top and $skip, and the rows are written as a feed or an entry, with the objects $expand asks for
 * (Representation). $count answers only the number.
 */
class DataQueryHandler(service: ModelPublishedODataService,
                       integration: InternalIntegration,
                       logger: ILogNode,
                       oDataSerialization: ODataSerialization,
                       query: ODataQuery) extends RestQueryHandler {

  override def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    val unparser = query.unparser
    val operations = query.queryOperations
    val xpath = unparser.unparseToXpath(operations).toString
    if (logger.isDebugEnabled) logger.debug(s"OData query of '${query.resource.getPath}' runs as $xpath")

    // an unknown member in $select (nested in $expand too) or $expand is a 400 before anything is written
    unparser.selection(operations.select.getOrElse(Select(Nil)), operations.expand)
    query.expand
    def retrieve(columns: Seq[QueryBuilder.Column], sorts: Seq[SortColumn], limit: Long, offset: Long) =
      DataQueryHandler.retrieve(integration, context, xpath, columns, sorts, limit, offset)
    def count: Long = retrieve(Seq(EntityColumn("ID")), Nil, -1L, -1L).size.toLong

    response.setStatus(200)
    oDataSerialization.extraHeaders.foreach { case (name, value) => response.addHeader(name, value) }
    response.setContentType(oDataSerialization.contentType(query).toString)
    response.setCharacterEncoding("UTF-8")

    if (query.isCount) {
      response.getWriter.write(count.toString)
    } else {
      val sorts = unparser.orderBy(operations).map { case (expr, direction) => SortColumn(expr.toString, direction) }
      val top = unparser.top(operations)
      val skip = unparser.skip(operations)
      val rows = retrieve(DataQueryHandler.columns(query.resource), sorts, top, if (skip > 0) skip else -1L)
      if (query.isEntry && rows.isEmpty)
        throw ODataException(ResourceNotFoundResponse(s"No entity found for '${request.getResourcePath}'."))
      val inlineCount = if (query.isInlineCount) count else rows.size.toLong
      new FeedSerialization(integration, logger, service, oDataSerialization)
        .generate(context, com.dravivo.integration.requesthandlers.ODataRequestHandler.baseServiceUri(request, service), query, rows.iterator, response.getWriter, inlineCount)
    }
  }
}

object DataQueryHandler {

  /** The id and the published attributes of the resource, as the columns of its retrieval. */
  def columns(resource: ModelPublishedRestResource): Seq[EntityColumn] =
    (EntityColumn("ID") +: resource.getDataEntity.getChildMembers.asScala.toSeq.collect {
      case attribute: ModelDataAttribute if !attribute.isInstanceOf[ModelSystemIdDataAttribute] =>
        EntityColumn(Paths.getAttributeName(attribute.getAttribute))
    }).distinct

  /** The rows the XPath finds through the connection bus. */
  def retrieve(integration: InternalIntegration, context: IContext, xpath: String, columns: Seq[QueryBuilder.Column],
               sorts: Seq[SortColumn], limit: Long, offset: Long): List[Row] = {
    val bus = integration.component.connectionBus.asInstanceOf[ConnectionBusExt]
    bus.execute(QueryBuilder(xpath, bus.createExecutionContext(context), columns, sorts, limit, offset))
  }
}
