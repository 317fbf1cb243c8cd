/*
 * Writes an OData error as a JSON body of the form {"error":{"code":...,"message":...}}, and
 * supplies the JSON content type and a Content-Language header taken from
 * ODataErrorRepresentation.errorLanguage for the response.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model.ContentTypes
import akka.http.scaladsl.server.ContentNegotiator
import com.dravivo.http.HttpHeaders
import com.dravivo.logging.ILogNode

private[serialization] object JsonErrorRepresentation extends ODataErrorRepresentation with JsonSerializationBase {

  val contentType: ContentNegotiator.Alternative.ContentType =
    ContentNegotiator.Alternative(ContentTypes.`application/json`)

  val extraHeaders: HttpHeaders = HttpHeaders(
    Seq(
      HttpHeaders.`Content-Language` -> ODataErrorRepresentation.errorLanguage,
    ),
  )

  override def apply(logger: ILogNode, httpStatusCode: Int, message: String, writer: Writer): Unit = {
    generate(writer) {
      g =>
        g.writeStartObject()
        g.writeFieldName("error")
        g.writeStartObject()
        // Example: status 404 with message "Not found" yields {"error":{"code":404,"message":"Not
        // found"}}.
        g.writeNumberField("code", httpStatusCode)
        g.writeStringField("message", message)
        g.writeEndObject()
        g.writeEndObject()
    }
  }

}
