/*
 * Represents a request argument that failed to parse, and turns it into an HTTP error response
 * after logging it at debug level with the request string.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType.PATH
import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service.{BadRequestResponse, ErrorResponse, ResourceNotFoundResponse}
import com.dravivo.logging.ILogNode

case class ArgumentParseException(message: String, parameterType: ModelRestOperationParameterType, cause: Option[Throwable]) extends Exception(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): ErrorResponse = {
    logger.debug(s"Could not parse ${parameterType.toString.toLowerCase} arguments for $requestString", this)

    parameterType match {
      // An unparseable path argument means the URL names no matching resource, so it becomes
      // not-found; every other parameter type becomes a bad request.
      case PATH => ResourceNotFoundResponse(message)
      case _    => BadRequestResponse(message)
    }
  }
}
