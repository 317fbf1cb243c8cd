/*
 * Adapts an Apache request to IHttpRequest so Dravivo interceptors can read and change it. Headers
 * are converted in both directions between Apache Header and HttpHeader. The body is reachable
 * only when the underlying request can enclose an entity.
 */
package com.dravivo.http

import java.io.InputStream
import java.util.Optional

import org.apache.http.{Header, HttpEntityEnclosingRequest}
import org.apache.http.entity.InputStreamEntity
import org.apache.http.message.BasicHeader

class HttpRequest(request: org.apache.http.HttpRequest) extends IHttpRequest {

  private def toHttpHeader(header: Header) =
    new HttpHeader(header.getName, header.getValue)

  private def toBasicHeader(header: HttpHeader) =
    new BasicHeader(header.getName, header.getValue)

  override def getUri(): String =
    request.getRequestLine.getUri

  override def getMethod(): String =
    request.getRequestLine.getMethod

  override def getAllHeaders(): Array[HttpHeader] =
    request.getAllHeaders map toHttpHeader

  override def setHeaders(headers: Array[HttpHeader]): Unit =
    // Replaces every existing header with the given array rather than appending to it.
    request.setHeaders(headers map toBasicHeader)

  override def getContent(): Optional[InputStream] = {
    // The result is empty when the request can't carry an entity, has no entity, or its entity
    // returns null content.
    val content = request match {
      case request: HttpEntityEnclosingRequest => Option(request.getEntity) flatMap (e => Option(e.getContent))
      case _ => None
    }
    Optional.ofNullable(content getOrElse null)
  }

  override def setContent(newContent: InputStream, length: Long): Unit = request match {
    case request: HttpEntityEnclosingRequest => request.setEntity(new InputStreamEntity(newContent, length))
    // Requests that can't carry an entity silently ignore the new content.
    case _ => ()
  }

}
