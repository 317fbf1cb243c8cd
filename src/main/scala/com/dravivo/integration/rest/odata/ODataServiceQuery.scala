/*
 * Writes the service document that lists each published resource of one OData service as an entity
 * set. handle sets the status, encoding, content type and version header by the service's OData
 * version. It then passes the resources to writeJson for OData 4 or to writeAtom for OData 3. Both
 * writers stream into the response writer and refer to each set by its resource path, relative to
 * the base service URI.
 */
package com.dravivo.integration.rest.odata

import java.io.Writer
import javax.xml.stream.{XMLOutputFactory, XMLStreamWriter}

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedODataVersion, ModelPublishedRestResource}
import com.dravivo.integration.requesthandlers.ODataRequestHandler
import com.dravivo.integration.rest.query.RestQueryHandler
import com.dravivo.integration.xml.XmlNamespaces.ATOM_NAMESPACE
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.fasterxml.jackson.core.JsonFactory

import scala.jdk.CollectionConverters._

/** Answers the service document: the entity sets of the service (Atom service document or JSON). */
class ODataServiceQuery(service: ModelPublishedODataService, integration: InternalIntegration, logger: ILogNode) extends RestQueryHandler {

  override def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    // Both formats resolve their relative set paths against this base.
    val baseUri = ODataRequestHandler.baseServiceUri(request, service)
    val resources = service.getResources.asScala.toSeq
    response.setStatus(200)
    response.setCharacterEncoding("UTF-8")
    service.getODataVersion match {
      case ModelPublishedODataVersion.ODATA4 =>
        response.setContentType("application/json")
        response.setHeader("OData-Version", OData4Version.Four.representation)
        ODataServiceQuery.writeJson(baseUri, resources, response.getWriter)
      case ModelPublishedODataVersion.ODATA3 =>
        response.setContentType("application/atomsvc+xml")
        response.setHeader("DataServiceVersion", "3.0")
        ODataServiceQuery.writeAtom(baseUri, resources, response.getWriter)
    }
  }
}

object ODataServiceQuery {
  val AppNamespace = "http://www.w3.org/2007/app"

  /**
   * baseUri and $metadata are joined without a separator, so a base ending in shop/ gives
   * shop/$metadata.
   */
  def writeJson(baseUri: String, resources: Seq[ModelPublishedRestResource], writer: Writer): Unit = {
    val g = new JsonFactory().createGenerator(writer)
    g.writeStartObject()
    g.writeStringField("@odata.context", baseUri + "$metadata")
    g.writeArrayFieldStart("value")
    // The name and the url of each set are both the resource path; the url is relative to the
    // context URI.
    resources.foreach { r =>
      g.writeStartObject()
      g.writeStringField("name", r.getPath)
      g.writeStringField("kind", "EntitySet")
      g.writeStringField("url", r.getPath)
      g.writeEndObject()
    }
    g.writeEndArray()
    g.writeEndObject()
    // Closing the generator flushes the buffered JSON into the writer; without it the body could
    // stay incomplete.
    g.close()
  }

  /**
   * The app namespace is the default and atom is the prefix for titles; xml:base makes each
   * collection href relative to the service base.
   */
  def writeAtom(baseUri: String, resources: Seq[ModelPublishedRestResource], writer: Writer): Unit = {
    val x: XMLStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer)
    x.writeStartDocument("UTF-8", "1.0")
    x.writeStartElement("service")
    x.writeDefaultNamespace(AppNamespace)
    x.writeNamespace("atom", ATOM_NAMESPACE)
    x.writeAttribute("xml:base", baseUri)
    x.writeStartElement("workspace")
    // The workspace always has the fixed title Default.
    x.writeStartElement("atom", "title", ATOM_NAMESPACE)
    x.writeCharacters("Default")
    x.writeEndElement()
    // One collection per resource, with its href and its title both taken from the path.
    resources.foreach { r =>
      x.writeStartElement("collection")
      x.writeAttribute("href", r.getPath)
      x.writeStartElement("atom", "title", ATOM_NAMESPACE)
      x.writeCharacters(r.getPath)
      x.writeEndElement()
      x.writeEndElement()
    }
    // Closes workspace and service.
    x.writeEndElement()
    x.writeEndElement()
    x.writeEndDocument()
    x.close()
  }
}
