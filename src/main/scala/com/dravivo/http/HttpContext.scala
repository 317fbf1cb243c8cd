package com.dravivo.http

import java.io.InputStream
import java.util.Optional

/** A header of an HTTP request as an interceptor sees it. */
class HttpHeader(name: String, value: String) {
  def getName: String = name
  def getValue: String = value
}

/** An outgoing HTTP request as an interceptor sees and changes it. */
trait IHttpRequest {
  def getUri(): String
  def getMethod(): String
  def getAllHeaders(): Array[HttpHeader]
  def setHeaders(headers: Array[HttpHeader]): Unit
  def getContent(): Optional[InputStream]
  def setContent(newContent: InputStream, length: Long): Unit
}

/** Attributes of one request execution, shared by the interceptors of that request. */
class HttpContext(context: org.apache.http.protocol.HttpContext) {
  def getAttribute(id: String): AnyRef = context.getAttribute(id)
  def setAttribute(id: String, value: AnyRef): Unit = context.setAttribute(id, value)
}

/** Changes outgoing requests to the hosts it is registered for, before they are sent. */
trait IHttpRequestInterceptor {
  def process(request: IHttpRequest, context: HttpContext): Unit
}
