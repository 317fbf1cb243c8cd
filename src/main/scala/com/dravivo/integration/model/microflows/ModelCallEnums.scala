package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/** The format of a mapped document: JSON or XML, with its media type. */
sealed abstract class ModelContentType(val name: String, val contentType: String)

object ModelContentType {
  case object JSON extends ModelContentType("JSON", "application/json")
  case object XML extends ModelContentType("XML", "text/xml")

  val values: Seq[ModelContentType] = Seq(JSON, XML)

  def valueOf(name: String): ModelContentType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown content type '$name'."))
}

/** What a call action does with the answer to a failed request: nothing more, or keep the response in a variable. */
sealed abstract class ModelErrorResultHandlingType(val name: String)

object ModelErrorResultHandlingType {
  case object NONE extends ModelErrorResultHandlingType("NONE")
  case object HTTPRESPONSE extends ModelErrorResultHandlingType("HTTPRESPONSE")

  val values: Seq[ModelErrorResultHandlingType] = Seq(NONE, HTTPRESPONSE)

  def valueOf(name: String): ModelErrorResultHandlingType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown error result handling '$name'."))
}

/** Which proxy a call action uses: the runtime's default, none, or the one of the action. */
sealed abstract class ModelRequestProxyType(val name: String)

object ModelRequestProxyType {
  case object DEFAULTPROXY extends ModelRequestProxyType("DEFAULTPROXY")
  case object NOPROXY extends ModelRequestProxyType("NOPROXY")
  case object OVERRIDE extends ModelRequestProxyType("OVERRIDE")

  val values: Seq[ModelRequestProxyType] = Seq(DEFAULTPROXY, NOPROXY, OVERRIDE)

  def valueOf(name: String): ModelRequestProxyType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown proxy type '$name'."))
}

/** The proxy of a call action: host, port and credentials as microflow expressions. */
class ModelProxyConfiguration(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "HostExpression") protected var hostExpression: String = _
  @ModelProperty(name = "PortExpression") protected var portExpression: String = _
  @ModelProperty(name = "UsernameExpression") protected var usernameExpression: String = _
  @ModelProperty(name = "PasswordExpression") protected var passwordExpression: String = _

  def getHostExpression: String = hostExpression

  def getPortExpression: String = portExpression

  def getUsernameExpression: String = usernameExpression

  def getPasswordExpression: String = passwordExpression
}
