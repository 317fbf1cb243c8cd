package com.dravivo.integration.rest

import com.dravivo.integration.service.ErrorResponse
import com.dravivo.logging.ILogNode

/** A failure of a published REST operation that knows the error answer the caller gets. */
trait RestException extends Throwable {
  def errorResponse(requestString: String, logger: ILogNode): ErrorResponse
}
