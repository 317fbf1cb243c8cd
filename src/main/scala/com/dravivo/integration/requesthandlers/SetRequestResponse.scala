package com.dravivo.integration.requesthandlers

import java.util.{Collections, WeakHashMap}

import com.dravivo.integration.webservices.publish.WebServiceOperationCallContextImpl
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Keeps the HTTP request and response a context was made for, so that code running in the context
 * (a microflow of a published operation) can read the request and set the response. Held weakly:
 * the entry goes with the context.
 */
object SetRequestResponse {

  private val byContext = Collections.synchronizedMap(new WeakHashMap[IContext, (IMxRuntimeRequest, IMxRuntimeResponse)]())

  def apply(request: IMxRuntimeRequest, response: IMxRuntimeResponse): IContext => Unit =
    context => apply(request, response, context)

  def apply(request: IMxRuntimeRequest, response: IMxRuntimeResponse, context: IContext): Unit =
    byContext.put(context, (request, response))

  def apply(request: IMxRuntimeRequest, response: IMxRuntimeResponse, callContext: WebServiceOperationCallContextImpl): Unit =
    apply(request, response, callContext.context)

  def request(context: IContext): Option[IMxRuntimeRequest] = Option(byContext.get(context)).map(_._1)

  def response(context: IContext): Option[IMxRuntimeResponse] = Option(byContext.get(context)).map(_._2)
}
