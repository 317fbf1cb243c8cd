/*
 * Groups the HTTP settings of a model element: a location as a plain string or a string template,
 * an authentication flag with user name and password, header entries, an HTTP method and a client
 * certificate string. Reference fields start as null and the flag as false. Each setting has its
 * own getter, and the header list is exposed only as a read-only view.
 */
package com.dravivo.integration.model.microflows

import java.util

import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelHttpConfiguration(val id: java.util.UUID, val container: LazyContainer) extends ModelElement {
  @ModelProperty(name = "CustomLocation")
  protected var customLocation: String = _
  @ModelProperty(name = "CustomLocationTemplate")
  protected var customLocationTemplate: ModelStringTemplate = _
  /**
   * Tagged UseHttpAuthentication, although the field and its getter drop the Http prefix.
   */
  @ModelProperty(name = "UseHttpAuthentication")
  protected var useAuthentication: Boolean = _
  @ModelProperty(name = "HttpAuthenticationUserName")
  protected var httpAuthenticationUserName: String = _
  @ModelProperty(name = "HttpAuthenticationPassword")
  protected var authenticationPassword: String = _
  /**
   * Starts as an empty list, so getHeaderEntries returns an empty view rather than null before any
   * entry exists.
   */
  @ModelProperty(name = "HttpHeaderEntries", elementType = classOf[ModelHttpHeaderEntry])
  protected var headerEntries: util.List[ModelHttpHeaderEntry] = new util.ArrayList[ModelHttpHeaderEntry]()
  /**
   * Stored under the property name HttpMethod, while the field and getter carry a "new" prefix, so
   * searching by one name will not find the other.
   */
  @ModelProperty(name = "HttpMethod")
  protected var newHttpMethod: ModelHttpMethod = _
  @ModelProperty(name = "ClientCertificate")
  protected var clientCertificate: String = _

  def getCustomLocation: String = customLocation

  def getCustomLocationTemplate: ModelStringTemplate = customLocationTemplate

  def getUseAuthentication: Boolean = useAuthentication

  def getHttpAuthenticationUserName: String = httpAuthenticationUserName

  def getAuthenticationPassword: String = authenticationPassword

  def getHeaderEntries: util.List[ModelHttpHeaderEntry] = util.Collections.unmodifiableList(headerEntries)

  def getNewHttpMethod: ModelHttpMethod = newHttpMethod

  def getClientCertificate: String = clientCertificate
}

object ModelHttpConfiguration {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelHttpConfiguration(id, container)
}
