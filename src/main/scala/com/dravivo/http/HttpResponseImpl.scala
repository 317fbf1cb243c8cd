package com.dravivo.http

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.{Charset, StandardCharsets}

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.http.entity.ContentType

/**
 * A received HTTP response with its body read fully, so it can be read after the connection was
 * given back to the pool.
 */
class HttpResponseImpl(statusCodeValue: Int, reasonPhraseValue: String, val httpVersion: String,
                       val headers: HttpHeaders, body: Option[Array[Byte]], val contentType: Option[ContentType]) {

  def statusCode(): Int = statusCodeValue

  def reasonPhrase(): String = reasonPhraseValue

  /** The body, or None when the response had no entity. */
  def content: Option[InputStream] = body.map(new ByteArrayInputStream(_))

  /** The body as text in the response's charset (UTF-8 when it names none); empty without a body. */
  def consumeAsString(): String = {
    val charset = contentType.flatMap(t => Option(t.getCharset)).getOrElse(StandardCharsets.UTF_8: Charset)
    body.map(new String(_, charset)).getOrElse("")
  }
}

object HttpResponseImpl {
  /** A new (not committed) System.HttpResponse object holding the response's status, content and headers. */
  def asDravivoObject(core: InternalCore, context: IContext, response: HttpResponseImpl, content: String): IDravivoObject = {
    val responseObject = core.instantiate(context, HTTP_RESPONSE)
    responseObject.setValue(context, HTTP_RESPONSE_STATUS_CODE, response.statusCode())
    responseObject.setValue(context, HTTP_RESPONSE_REASON_PHRASE, response.reasonPhrase())
    responseObject.setValue(context, HTTP_MESSAGE_CONTENT, content)
    HttpHeaders.toObjects(response.headers, () => core.instantiate(context, HTTP_HEADER), context)
      .foreach(_.setValue(context, HTTP_HEADERS_ASSOCIATION, responseObject.getId))
    responseObject
  }
}

/** A response that answered 401 Unauthorized, for which a request may be retried with other headers. */
class UnauthorizedHttpResponse private (val value: HttpResponseImpl)

object UnauthorizedHttpResponse {
  val StatusCode = 401

  def apply(response: HttpResponseImpl): Option[UnauthorizedHttpResponse] =
    if (response.statusCode() == StatusCode) Some(new UnauthorizedHttpResponse(response)) else None
}
