/*
 * Chooses how an OData error body is written: by published OData version (version 3 gives Atom
 * XML, version 4 gives JSON) or from the request's Accept header. Each representation writes the
 * status and message to a Writer and supplies its content type and extra headers.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model.MediaTypes
import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.server.ContentNegotiator.Alternative.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.logging.ILogNode

trait ODataErrorRepresentation {
  def apply(logger: ILogNode, httpStatusCode: Int, message: String, writer: Writer): Unit
  def contentType: ContentType
  def extraHeaders: HttpHeaders
}

object ODataErrorRepresentation {
  val errorLanguage = "en-US"

  /** Returns representation to be used by default for the given OData version. */
  def apply(oDataVersion: ModelPublishedODataVersion): ODataErrorRepresentation = oDataVersion match {
    case ModelPublishedODataVersion.ODATA3 => AtomXmlErrorRepresentation
    case ModelPublishedODataVersion.ODATA4 => JsonErrorRepresentation
  }

  /** Returns representation using content negotiation as per HTTP specs. */
  def apply(accept: Option[Accept]): ODataErrorRepresentation = {
    accept.flatMap(_.mediaRanges.collectFirst {
      case range if range.matches(MediaTypes.`application/xml`) => AtomXmlErrorRepresentation
      case range if range.matches(MediaTypes.`application/atom+xml`) => AtomXmlErrorRepresentation
      case range if range.matches(MediaTypes.`application/json`) => JsonErrorRepresentation
    }).getOrElse(AtomXmlErrorRepresentation)
  }
}
