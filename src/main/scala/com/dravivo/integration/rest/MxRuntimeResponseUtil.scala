package com.dravivo.integration.rest

import akka.http.scaladsl.model.ContentType
import com.dravivo.m2ee.api.IMxRuntimeResponse

object MxRuntimeResponseUtil {
  implicit class RichMxRuntimeResponse(val response: IMxRuntimeResponse) extends AnyVal {
    /** Sets the content type with its charset, as HTTP writes it (e.g. "application/json; charset=UTF-8"). */
    def setContentType(contentType: ContentType): Unit = response.setContentType(contentType.toString)
  }
}
