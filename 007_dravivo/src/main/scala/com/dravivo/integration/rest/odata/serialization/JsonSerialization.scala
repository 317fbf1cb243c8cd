/*
 * Serializes OData entries and feeds to JSON with Jackson, and adds an OData-Version header taken
 * from the chosen version. A feed becomes an object holding an optional count and a value array.
 * Each entry becomes an object of its property labels and values, followed by its titled inline
 * links. Those links recurse into nested entry objects or feed arrays. Control field names get an
 * @ or @odata. prefix depending on the version.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model.ContentType
import akka.http.scaladsl.model.ContentTypes
import com.fasterxml.jackson.core.JsonGenerator
import com.dravivo.basis.value._
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.rest.odata.OData4Version
import com.dravivo.integration.rest.odata.OData4Version.FourZeroOne
import com.dravivo.integration.rest.odata.representation.Entry
import com.dravivo.integration.rest.odata.representation.Feed
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.integration.util.AutoCloseableUtil

private[serialization] class JsonSerialization(val oDataVersion: OData4Version)
  extends ODataSerialization
  with JsonSerializationBase {

  // Tells Jackson that the length of the binary stream is not known in advance
  private val unknownLength = -1

  def contentType(query: ODataQuery): ContentType = ContentTypes.`application/json`

  def extraHeaders: HttpHeaders = {
    HttpHeaders(
      Seq(
        HttpHeaders.`OData-Version` -> oDataVersion.representation,
      )
    )
  }

  def apply(entry: Entry, baseServiceUri: String, writer: Writer): Unit = {
    generate(writer)(writeEntry(entry, _))
  }

  /**
   * Properties are written first, then links. A link that lacks a title or inline content writes
   * nothing, so unexpanded links leave no trace in the output.
   */
  private def writeEntry(entry: Entry, g: JsonGenerator): Unit = {
    g.writeStartObject()
    for (property <- entry.content) {
      g.writeFieldName(property.label)
      writePrimitive(g, property.value)
    }
    for (link <- entry.links) {
      (link.title, link.inlineContent) match {
        case (Some(title), Some(Left(feed))) =>
          writeFeedFields(title, feed, g)
        case (Some(title), Some(Right(entry))) =>
          g.writeFieldName(title)
          writeEntry(entry, g)
        case _ =>
      }
    }
    g.writeEndObject()
  }

  override def apply(feed: Feed, baseServiceUri: String, writer: Writer): Unit = {
    generate(writer) {
      g =>
        g.writeStartObject()
        // The count is written before the value array, and only when the feed carries one.
        feed.count.foreach(g.writeNumberField(controlInformationFieldName("count"), _))
        writeFeedFields("value", feed, g)
        g.writeEndObject()
    }
  }

  private def writeFeedFields(fieldName: String, feed: Feed, g: JsonGenerator): Unit = {
    g.writeFieldName(fieldName)
    g.writeStartArray()
    for (entry <- feed.entries) {
      writeEntry(entry, g)
    }
    g.writeEndArray()
    // Each pair in nextPageInfo writes its first element as a nextLink field after the array, and
    // the second element is ignored; nested feeds inside entries get it too.
    for ((linkText, _) <- feed.nextPageInfo) {
      g.writeStringField(controlInformationFieldName("nextLink"), linkText)
    }
  }

  def controlInformationFieldName(name: String): String = {
    oDataVersion match {
      case FourZeroOne => s"@$name"
      case _ => s"@odata.$name"
    }
  }

  private def writePrimitive(g: JsonGenerator, primitiveValue: Option[PrimitiveValue]): Unit = {
    primitiveValue match {
      // Binary content is streamed with an unknown length inside AutoCloseableUtil.using, and an
      // absent value is written as JSON null.
      case Some(binaryValue: BinaryValue) =>
        AutoCloseableUtil.using(binaryValue.value) {
          g.writeBinary(_, unknownLength)
        }
      case Some(booleanValue: BooleanValue) =>
        g.writeBoolean(booleanValue.value)
      case Some(dateTimeValue: DateTimeValue) =>
        g.writeString(dateTimeValue.toString)
      case Some(decimalValue: DecimalValue) =>
        g.writeNumber(decimalValue.value)
      case Some(enumerationValue: EnumerationValue) =>
        g.writeString(enumerationValue.value.getIdentifier)
      case Some(longValue: LongValue) =>
        g.writeNumber(longValue.value)
      case Some(stringValue: StringValue) =>
        g.writeString(stringValue.value)
      case None =>
        g.writeNull()
    }
  }

}
