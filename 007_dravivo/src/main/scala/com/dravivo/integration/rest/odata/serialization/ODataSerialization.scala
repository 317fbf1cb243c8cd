/*
 * Builds the writer for OData entries and feeds of a published service, using Atom XML for version
 * 3 and JSON for version 4. The result also gives a content type per query and extra headers for
 * the response.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.stream.ActorMaterializer
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedODataVersion}
import com.dravivo.integration.rest.odata.OData4Version
import com.dravivo.integration.rest.odata.representation.{Entry, Feed}
import com.dravivo.integration.rest.query.ODataQuery
import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.xml.{FailOnIllegalChar, ReplaceIllegalChars}
import com.dravivo.logging.ILogNode

trait ODataSerialization {
  def contentType(query: ODataQuery): ContentType
  def extraHeaders: HttpHeaders
  /** Writes a single entry */
  def apply(entry: Entry, baseServiceUri: String, writer: Writer): Unit
  def apply(feed: Feed, baseServiceUri: String, writer: Writer): Unit
}

object ODataSerialization {
  def apply(
    service: ModelPublishedODataService,
    oDataVersion: OData4Version,
    logger: ILogNode
  )(implicit materializer: ActorMaterializer): ODataSerialization =
    // The format follows the service's own version, and the oDataVersion argument reaches only the
    // JSON writer.
    service.getODataVersion match {
      case ModelPublishedODataVersion.ODATA3 =>
        // Per the service setting, illegal XML characters are either replaced, with the logger
        // passed along, or make writing fail.
        val policy = if (service.getReplaceIllegalChars) new ReplaceIllegalChars(logger) else FailOnIllegalChar
        new AtomXmlSerialization(policy)
      case ModelPublishedODataVersion.ODATA4 =>
        new JsonSerialization(oDataVersion)
    }
}
