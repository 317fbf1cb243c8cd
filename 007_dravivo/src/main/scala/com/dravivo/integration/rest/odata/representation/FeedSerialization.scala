/*
 * Turns query result rows into an OData response written to the given writer. A query for a single
 * entry serializes only the first row, while any other query becomes a feed titled with the
 * resource path, carrying the optional inline count and next-page info. Representation builds the
 * model and ODataSerialization writes it. Any Exception raised along the way is logged and
 * answered with a status-500 error body in the service's OData version format.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.serialization.{ODataErrorRepresentation, ODataSerialization}
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

class FeedSerialization(integration: InternalIntegration, logger: ILogNode, service: ModelPublishedODataService, oDataSerialization: ODataSerialization) {

  def generate(context: IContext, baseServiceUri: String, dataQuery: ODataQuery, rowIterator: Iterator[Row], writer: Writer, inlineCount: Long, nextPageInfo: Option[(String, Long)] = None): Unit = {
    try {
      val representation = new Representation(integration, service, context, dataQuery, baseServiceUri)

      if (dataQuery.isEntry) {
        // An empty iterator for a single-entry query writes nothing at all, not even an error.
        if (rowIterator.hasNext) {
          val entry = representation.entry(dataQuery.resource, rowIterator.next)
          oDataSerialization.apply(entry, baseServiceUri, writer)
        }
      } else {
        // The total is passed on only when the query asks for an inline count; otherwise it is
        // None.
        val count = Option.when(dataQuery.isInlineCount)(inlineCount)
        val title = dataQuery.resource.getPath
        val feed = representation.feed(dataQuery.resource, title, rowIterator, count, nextPageInfo)
        oDataSerialization.apply(feed, baseServiceUri, writer)
      }
    } catch {
      case e: Exception =>
        logger.error("Exception occurred while serializing OData response.", e)
        ODataErrorRepresentation(service.getODataVersion)(logger, 500, "Exception occurred while processing OData request.", writer)
    }
  }

}
