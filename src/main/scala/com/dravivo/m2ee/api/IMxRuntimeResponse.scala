/*
 * Declares what a request handler writes its answer through: status, content type, encoding and
 * headers, then the body as text or bytes.
 */
package com.dravivo.m2ee.api

import java.io.{OutputStream, PrintWriter}
import javax.servlet.http.HttpServletResponse

/** The answer to an IMxRuntimeRequest. */
trait IMxRuntimeResponse {
  /**
   * The two-argument setStatus writes its status here directly, not through the one-argument
   * setStatus.
   */
  def getHttpServletResponse: HttpServletResponse
  def setStatus(status: Int): Unit
  /** Sets the status with its reason phrase. */
  def setStatus(status: Int, reasonPhrase: String): Unit = getHttpServletResponse.setStatus(status, reasonPhrase)
  def setContentType(contentType: String): Unit
  def setCharacterEncoding(encoding: String): Unit
  def setHeader(name: String, value: String): Unit
  def addHeader(name: String, value: String): Unit
  @throws[java.io.IOException]
  def getWriter: PrintWriter
  @throws[java.io.IOException]
  def getOutputStream: OutputStream
}
