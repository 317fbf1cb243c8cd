/*
 * Model element for a REST call action in a microflow. It holds the HTTP configuration, the
 * request and result handling, the error-result handling type, a timeout expression and the proxy
 * settings. Each field is bound to a stored property through @ModelProperty and is read from
 * outside only through its getter. Every field starts at its default value (null) until assigned.
 * The request handling has the abstract base type, so it can hold any variant, such as the mapping
 * or the simple one.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ModelProperty, LazyContainer}

object ModelRestCallAction {
  def apply(id: UUID, container: LazyContainer): ModelRestCallAction = new ModelRestCallAction(id, container)
}
class ModelRestCallAction(val id: UUID, val container: LazyContainer) extends ModelMicroflowAction {
  @ModelProperty(name = "HttpConfiguration")
  protected var httpConfiguration: ModelHttpConfiguration = _

  @ModelProperty(name = "RequestHandling")
  protected var requestHandling: ModelRequestHandling = _

  @ModelProperty(name = "ResultHandling")
  protected var resultHandling: ModelResultHandling = _

  @ModelProperty(name = "ErrorResultHandlingType")
  protected var errorResultHandlingType: ModelErrorResultHandlingType = _

  /**
   * The timeout is kept as expression text, not as a number, and nothing in this class evaluates
   * it.
   */
  @ModelProperty(name = "RequestTimeOutExpression")
  protected var requestTimeOutExpression: String = _

  @ModelProperty(name = "RequestProxyType")
  protected var requestProxyType: ModelRequestProxyType = _

  @ModelProperty(name = "ProxyConfiguration")
  protected var proxyConfiguration: ModelProxyConfiguration = _

  def getHttpConfiguration: ModelHttpConfiguration = httpConfiguration
  def getRequestHandling: ModelRequestHandling = requestHandling
  def getResultHandling: ModelResultHandling = resultHandling
  def getErrorResultHandlingType: ModelErrorResultHandlingType = errorResultHandlingType
  def getRequestTimeOutExpression: String = requestTimeOutExpression
  def getRequestProxyType: ModelRequestProxyType = requestProxyType
  def getProxyConfiguration: ModelProxyConfiguration = proxyConfiguration
}
