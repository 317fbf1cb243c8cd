package com.dravivo.integration.service

import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders

/** The answer a published service gives to a request. */
sealed trait ResponseType {
  /** The path of the operation that answered, if one did (for logging). */
  var requestPath: Option[String] = None
}

/** An error answer: the status code, a message and extra headers. */
class ErrorResponse(val code: Int, val message: String, val headers: HttpHeaders = HttpHeaders()) extends ResponseType {
  override def toString: String = s"ErrorResponse($code, $message)"
}

object ErrorResponse {
  def apply(code: Int, message: String, headers: HttpHeaders = HttpHeaders()): ErrorResponse = new ErrorResponse(code, message, headers)

  def unapply(response: ErrorResponse): Some[(Int, String, HttpHeaders)] = Some((response.code, response.message, response.headers))
}

case class BadRequestResponse(override val message: String) extends ErrorResponse(400, message)

case class UnauthorizedResponse(override val message: String, realm: String)
  extends ErrorResponse(401, message, HttpHeaders(Seq("WWW-Authenticate" -> s"""Basic realm="$realm"""")))

case class NeedPaymentResponse(override val message: String) extends ErrorResponse(402, message)

case class ForbiddenResponse(override val message: String) extends ErrorResponse(403, message)

case class ResourceNotFoundResponse(override val message: String) extends ErrorResponse(404, message)

case class MethodNotAllowedResponse(path: String, allowed: List[Any], extraHeaders: HttpHeaders = HttpHeaders())
  extends ErrorResponse(405, s"Method not allowed for '$path'", HttpHeaders(Seq("Allow" -> allowed.mkString(", "))).overrideWith(extraHeaders))

case class InternalServerErrorResponse(override val message: String) extends ErrorResponse(500, message)

/** Redirects (303) to the url. */
case class RedirectResponse(url: String) extends ResponseType

/** A successful answer: the content (if any), headers, status and reason phrase. */
case class ValueResponse(content: Option[PrimitiveValue],
                         httpHeaders: HttpHeaders,
                         statusCode: Int = 200,
                         reasonPhrase: Option[String] = None) extends ResponseType
