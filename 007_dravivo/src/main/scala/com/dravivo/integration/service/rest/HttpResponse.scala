/*
 * Wraps a stored HTTP response object and reads its status code, reason phrase, content and
 * headers through the integration core using the given context. Each field is lazy, so it is read
 * on first access and kept afterwards.
 */
package com.dravivo.integration.service.rest

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.service.{ResponseType, ValueResponse}
import com.dravivo.integration.util.DravivoObjectUtil.RichDravivoObject
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

case class HttpResponse(
    httpResponseObject: IDravivoObject,
    context: IContext,
    integration: InternalIntegration
) {
  lazy val statusCode: Int = httpResponseObject.getValue[Int](context, HTTP_RESPONSE_STATUS_CODE)

  lazy val reasonPhrase: Option[String] = httpResponseObject
    .getValue[String](context, HTTP_RESPONSE_REASON_PHRASE)
    .toOption
  lazy val content: Option[com.dravivo.basis.value.PrimitiveValue] =
    httpResponseObject.getContent(integration.core, context, HTTP_MESSAGE_CONTENT)

  lazy val headers: HttpHeaders = {
    val httpHeaderObjects =
      // Headers are the objects reached through the response's header association, copied into a
      // Vector before HttpHeaders is built.
      integration.core.retrieveByPath(context, httpResponseObject, HTTP_HEADERS_ASSOCIATION).asScala.toVector
    HttpHeaders(context, httpHeaderObjects)
  }

  /**
   * Building the ValueResponse touches content, headers, statusCode and reasonPhrase, so the first
   * use of responseType reads all of them.
   */
  lazy val responseType: ResponseType = ValueResponse(content, headers, statusCode, reasonPhrase)
}
