/*
 * Writes a ResponseType onto an IMxRuntimeResponse and returns the body text, if any, for the
 * caller. apply picks error, redirect or value. Each sets the status and headers and, apart from
 * redirect, a body. Error bodies are JSON built by jsonError and written through the response
 * writer. Value bodies are streamed through the output stream after the character encoding is
 * chosen.
 */
package com.dravivo.integration.service.rest

import java.nio.charset.StandardCharsets

import akka.http.scaladsl.model.ContentTypes
import com.dravivo.basis.value.{BinaryValue, PrimitiveValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.rest.MxRuntimeResponseUtil._
import com.dravivo.integration.service._
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.json.JSONObject

object RestResult {

  /**
   * The result is Some(JSON text) for errors, None for redirects, and for values the content's
   * stringValue, or None when there is no content.
   */
  def apply(responseType: ResponseType, response: IMxRuntimeResponse, logger: ILogNode): Option[String] =
    responseType match {
      case ErrorResponse(code, message, headers) =>
        error(response, code, message, headers)

      case RedirectResponse(newUrl) =>
        redirect(newUrl, response, logger)

      case ValueResponse(content, headers, code, reasonPhrase) =>
        value(response, code, reasonPhrase, content, headers)
    }

  /**
   * The charset and content type are set before the body is written, so the JSON goes out as UTF-8
   * application/json under the given status code.
   */
  private def error(response: IMxRuntimeResponse, code: Int, message: String, headers: HttpHeaders): Option[String] = {
    val content = jsonError(code, message)

    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    response.setStatus(code)

    response.setContentType(ContentTypes.`application/json`)
    response.getWriter.write(content)

    headers.foreach {
      case (k, v) => response.addHeader(k, v)
    }

    Some(content)
  }

  private def redirect(url: String, response: IMxRuntimeResponse, logger: ILogNode): Option[String] = {
    if (logger.isDebugEnabled) {
      logger.debug(s"Redirecting to $url")
    }

    // 303 See Other sends the client to the Location URL. No body is written here.
    response.setStatus(303)
    response.addHeader("Location", url)

    None
  }

  private def value(
    response: IMxRuntimeResponse,
    statusCode: Int,
    reasonPhrase: Option[String],
    content: Option[PrimitiveValue],
    headers: HttpHeaders) = {

    // A reason phrase, when present, replaces the default text for the status code.
    reasonPhrase match {
      case Some(phrase) => response.setStatus(statusCode, phrase)
      case None => response.setStatus(statusCode)
    }

    headers.foreach {
      case (k, v) => response.addHeader(k, v)
    }

    // The encoding must be set before streaming starts, since it cannot affect bytes already
    // written.
    setResponseContentEncoding(response, content)
    streamResponseContent(response, content)

    content.map(_.stringValue)
  }

  /**
   * Binary content keeps the response's existing encoding. Any other primitive value is sent as
   * UTF-8. Nothing is set when content is None.
   */
  private def setResponseContentEncoding(response: IMxRuntimeResponse, content: Option[PrimitiveValue]): Unit =
    content.foreach {
      case _: BinaryValue =>
      case _ => response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    }

  /**
   * Binary values are copied from their own stream, while other values are rendered with mkString
   * and wrapped as a stream. using closes both the input and the response output stream after the
   * copy.
   */
  private def streamResponseContent(response: IMxRuntimeResponse, content: Option[PrimitiveValue]): Unit = {
    val contentStream = content.map {
      case binaryValue: BinaryValue => binaryValue.value
      case primitiveValue => primitiveValue.mkString.toInputStream
    }

    contentStream.foreach { stream =>
      using(stream) { inputStream =>
        using(response.getOutputStream) { outputStream =>
          org.apache.commons.io.IOUtils.copy(inputStream, outputStream)
        }
      }
    }
  }

  @inline
  private def jsonError(code: Int, message: String): String =
    // The message is quoted and escaped as a JSON string by org.json. For example, jsonError(404, "Not found") gives
    // {"error":{"code":404,"message":"Not found"}}.
    s"""{"error":{"code":$code,"message":${JSONObject.quote(message)}}}"""

}
