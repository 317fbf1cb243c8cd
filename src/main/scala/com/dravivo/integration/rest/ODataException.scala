package com.dravivo.integration.rest

import com.dravivo.integration.service.ErrorResponse

/** A request to a published OData service fails with the error answer. */
case class ODataException(response: ErrorResponse, cause: Throwable = null) extends RuntimeException(response.message, cause) {
  def errorMessage: String = response.message

  def statusCode: Int = response.code
}

object ODataException {
  def apply(statusCode: Int, message: String): ODataException = ODataException(ErrorResponse(statusCode, message))
}
