/*
 * Represents a form parameter that could not be imported, and answers with a bad request.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service.{BadRequestResponse, ErrorResponse}
import com.dravivo.logging.ILogNode

/**
 * None.orNull passes a null cause. errorInfo appears only in the debug log, while message goes to
 * the client.
 */
final case class FormParseException(message: String, errorInfo: String) extends Exception(message, None.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): ErrorResponse = {
    logger.debug(s"Could not import form parameter. $errorInfo", this)

    BadRequestResponse(message)
  }
}
