/*
 * Model element for a web-service call action. It names the imported service, the service and the
 * operation, and carries a timeout expression, separate header and body request handling, result
 * handling, HTTP and proxy settings, a validation flag, a location and a one-way flag. As in the
 * REST call action, each field is bound to a stored property via @ModelProperty and is exposed
 * only through a getter, so users of the object can only read it.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ModelProperty, LazyContainer}

object ModelWebServiceCallAction {
  def apply(id: UUID, container: LazyContainer): ModelWebServiceCallAction = new ModelWebServiceCallAction(id, container)
}
class ModelWebServiceCallAction(val id: UUID, val container: LazyContainer) extends ModelMicroflowAction {
  @ModelProperty(name = "ImportedService")
  protected var importedWebService: String = _

  @ModelProperty(name = "ServiceName")
  protected var serviceName: String = _

  @ModelProperty(name = "OperationName")
  protected var operationName: String = _

  /**
   * Kept as expression text, as in the REST call action.
   */
  @ModelProperty(name = "RequestTimeOutExpression")
  protected var requestTimeOutExpression: String = _

  /**
   * Header and body handling are two fields of the same abstract type, so each can hold a
   * different variant.
   */
  @ModelProperty(name = "RequestHeaderHandling")
  protected var requestHeaderHandling: ModelRequestHandling = _

  @ModelProperty(name = "RequestBodyHandling")
  protected var requestBodyHandling: ModelRequestHandling = _

  /**
   * The stored property read here is NewResultHandling, while the field and getter keep the plain
   * resultHandling name.
   */
  @ModelProperty(name = "NewResultHandling")
  protected var resultHandling: ModelResultHandling = _

  @ModelProperty(name = "HttpConfiguration")
  protected var httpConfiguration: ModelHttpConfiguration = _

  /**
   * Both Boolean flags here and OneWay below read false until assigned.
   */
  @ModelProperty(name = "IsValidationRequired")
  protected var isValidationRequired: Boolean = _

  @ModelProperty(name = "Location")
  protected var location: String = _

  @ModelProperty(name = "OneWay")
  protected var oneWay: Boolean = _

  @ModelProperty(name = "RequestProxyType")
  protected var requestProxyType: ModelRequestProxyType = _

  @ModelProperty(name = "ProxyConfiguration")
  protected var proxyConfiguration: ModelProxyConfiguration = _

  def getImportedWebService: String = importedWebService
  def getServiceName: String = serviceName
  def getOperationName: String = operationName
  def getRequestTimeOutExpression: String = requestTimeOutExpression
  def getRequestHeaderHandling: ModelRequestHandling = requestHeaderHandling
  def getRequestBodyHandling: ModelRequestHandling = requestBodyHandling
  def getResultHandling: ModelResultHandling = resultHandling
  def getHttpConfiguration: ModelHttpConfiguration = httpConfiguration
  def getIsValidationRequired: Boolean = isValidationRequired
  def getLocation: String = location
  def getOneWay: Boolean = oneWay
  def getRequestProxyType: ModelRequestProxyType = requestProxyType
  def getProxyConfiguration: ModelProxyConfiguration = proxyConfiguration
}
