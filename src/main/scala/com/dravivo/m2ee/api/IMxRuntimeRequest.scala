package com.dravivo.m2ee.api

import java.io.InputStream
import javax.servlet.http.HttpServletRequest

/** A request to the runtime's request handlers. */
trait IMxRuntimeRequest {
  def getHttpServletRequest: HttpServletRequest
  /** The request path below the runtime's root, for example "/rest/orders/1". */
  def getResourcePath: String
  def getMethod: String
  def getParameter(name: String): String
  def getHeader(name: String): String
  def getRemoteAddr: String
  @throws[java.io.IOException]
  def getInputStream: InputStream
  /** The body of the request as UTF-8 text (reads the body). */
  def getRequestString: String = new String(getInputStream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
}
