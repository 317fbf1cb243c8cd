package com.dravivo.m2ee.appcontainer.server.request

import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.appcontainer.AppContainer

import java.io.InputStream
import javax.servlet.http.HttpServletRequest

/** A request of the runtime port, as the runtime's request handlers see it. */
class HttpMxRuntimeRequest(request: HttpServletRequest, appContainer: AppContainer) extends IMxRuntimeRequest {
  override def getHttpServletRequest: HttpServletRequest = request

  /** The request path below the servlet's context, for example "/rest/orders/1". */
  override def getResourcePath: String = {
    val uri = Option(request.getRequestURI).getOrElse("/")
    val context = Option(request.getContextPath).getOrElse("")
    val path = if (uri.startsWith(context)) uri.substring(context.length) else uri
    if (path.isEmpty) "/" else path
  }

  override def getMethod: String = request.getMethod
  override def getParameter(name: String): String = request.getParameter(name)
  override def getHeader(name: String): String = request.getHeader(name)
  override def getRemoteAddr: String = request.getRemoteAddr
  override def getInputStream: InputStream = request.getInputStream
}
