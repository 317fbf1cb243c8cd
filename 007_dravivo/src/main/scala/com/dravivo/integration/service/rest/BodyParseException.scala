/*
 * Represents a request body that could not be imported, and always answers with a bad request
 * carrying the exception message.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service.{BadRequestResponse, ErrorResponse}
import com.dravivo.logging.ILogNode

/**
 * parameterType is stored but, unlike in ArgumentParseException, never changes the response.
 */
case class BodyParseException(message: String, parameterType: ModelRestOperationParameterType, cause: Option[Throwable]) extends Exception(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): ErrorResponse = {
    logger.debug("Could not import request body.", this)

    BadRequestResponse(message)
  }
}
