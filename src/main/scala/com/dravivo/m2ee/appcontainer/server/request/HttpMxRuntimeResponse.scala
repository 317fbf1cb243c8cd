/*
 * Wraps a servlet response for the runtime's request handlers: each call passes straight to it,
 * while setHeader and addHeader first send the value through withSameSite.
 */
package com.dravivo.m2ee.appcontainer.server.request

import com.dravivo.m2ee.api.IMxRuntimeResponse

import java.io.{OutputStream, PrintWriter}
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

/**
 * The answer to a request of the runtime port. Cookies set through a Set-Cookie header get the app
 * container's SameSite policy unless they name one.
 */
class HttpMxRuntimeResponse(request: HttpServletRequest, response: HttpServletResponse, sameSitePolicy: String)
  extends IMxRuntimeResponse {

  override def getHttpServletResponse: HttpServletResponse = response
  override def setStatus(status: Int): Unit = response.setStatus(status)
  override def setContentType(contentType: String): Unit = response.setContentType(contentType)
  override def setCharacterEncoding(encoding: String): Unit = response.setCharacterEncoding(encoding)
  override def setHeader(name: String, value: String): Unit = response.setHeader(name, withSameSite(name, value))
  override def addHeader(name: String, value: String): Unit = response.addHeader(name, withSameSite(name, value))
  override def getWriter: PrintWriter = response.getWriter
  override def getOutputStream: OutputStream = response.getOutputStream

  private def withSameSite(name: String, value: String): String =
    // Appends only for a Set-Cookie header (any case), a non-null value, a non-empty policy and no
    // samesite= already present (any case): with policy Strict, "id=7; Path=/" becomes "id=7;
    // Path=/; SameSite=Strict", while "id=7; SameSite=Lax" is kept.
    if ("Set-Cookie".equalsIgnoreCase(name) && value != null && sameSitePolicy != null && sameSitePolicy.nonEmpty &&
      !value.toLowerCase.contains("samesite="))
      s"$value; SameSite=$sameSitePolicy"
    else value
}
