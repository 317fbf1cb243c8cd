/*
 * Writes an OData error as a UTF-8 XML document whose error element holds a code and a message in
 * the data services metadata namespace. Failures while writing are logged rather than rethrown.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model._
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.xml.{XMLStreamWriterWrapper, XmlNamespaces}
import com.dravivo.logging.ILogNode
import java.nio.charset.StandardCharsets

private[serialization] object AtomXmlErrorRepresentation extends ODataErrorRepresentation {

  /**
   * Offered to content negotiation as application/xml with UTF-8.
   */
  val contentType = akka.http.scaladsl.server.ContentNegotiator.Alternative(MediaTypes.`application/xml`.withCharset(HttpCharsets.`UTF-8`))

  /**
   * This format adds no extra response headers.
   */
  val extraHeaders = HttpHeaders()

  override def apply(logger: ILogNode, httpStatusCode: Int, message: String, writer: Writer): Unit = {
    val xmlGenerator = new XMLStreamWriterWrapper(logger, "", writer)
    try {
      xmlGenerator
        .writeStartDocument(StandardCharsets.UTF_8.toString, "1.0")
        .setDefaultNamespace(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE)
        .writeStartElement("error")
        .writeNamespace("", XmlNamespaces.DATASERVICES_METADATA_NAMESPACE)
        .writeStartElement("code")
          .writeCharacters(Integer.toString(httpStatusCode))
        .writeEndElement()
        .writeStartElement("message")
          .writeAttribute("xml:lang", ODataErrorRepresentation.errorLanguage)
          .writeCharacters(message)
        .writeEndElement()
        .writeEndDocument()

      writer.flush()
    } catch {
      case ex: Exception => logger.error("Exception occurred while serializing OData exception.", ex)
    } finally {
      // Runs even when writing failed, so the XML writer is always closed.
      xmlGenerator.close()
    }
  }

}
