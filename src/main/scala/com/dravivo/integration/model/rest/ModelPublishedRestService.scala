package com.dravivo.integration.model.rest

import java.util
import java.util.{Collections, UUID}

import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * A published REST service: its path below the runtime's "rest/" handler (e.g. "shop/v1"), who may
 * call it (authentication types, user roles, an authentication microflow with its parameters),
 * whether browsers of other origins may call it (CORS) and its resources.
 */
class ModelPublishedRestService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Path") protected var path: String = _
  @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestServiceResource])
  protected var resources: util.List[ModelPublishedRestServiceResource] = new util.ArrayList[ModelPublishedRestServiceResource]
  @ModelProperty(name = "AuthenticationTypes", elementType = classOf[String])
  protected var authenticationTypes: util.List[String] = new util.ArrayList[String]
  @ModelProperty(name = "AllowedRoles", elementType = classOf[String])
  protected var allowedRoles: util.List[String] = new util.ArrayList[String]
  @ModelProperty(name = "AuthenticationMicroflow") protected var authenticationMicroflow: String = _
  @ModelProperty(name = "Parameters", elementType = classOf[ModelRestOperationParameter])
  protected var parameters: util.List[ModelRestOperationParameter] = new util.ArrayList[ModelRestOperationParameter]
  @ModelProperty(name = "CorsEnabled") protected var corsEnabled: Boolean = false
  @ModelProperty(name = "AllowedOrigins") protected var allowedOrigins: String = _
  @ModelProperty(name = "CorsMaxAge") protected var corsMaxAge: Int = 0

  override def getName: String = name

  def getPath: String = path

  def getResources: util.List[ModelPublishedRestServiceResource] = Collections.unmodifiableList(resources)

  /** Empty: anyone may call the service (operations run with system rights). */
  def getAuthenticationTypes: util.List[ModelRestAuthenticationType] = {
    val types = new util.ArrayList[ModelRestAuthenticationType]
    authenticationTypes.forEach(t => types.add(ModelRestAuthenticationType.valueOf(t)))
    types
  }

  /** Qualified names of the user roles that may call the service. */
  def getAllowedUserRoles: util.List[String] = Collections.unmodifiableList(allowedRoles)

  def getAuthenticationMicroflow: String = authenticationMicroflow

  /** The parameters of the authentication microflow. */
  def getParameters: util.List[ModelRestOperationParameter] = Collections.unmodifiableList(parameters)

  def getCorsEnabled: Boolean = corsEnabled

  /** The origins (comma separated) that may call the service from a browser; empty or "*": any. */
  def getAllowedOrigins: String = allowedOrigins

  /** Seconds a browser may keep a preflight answer; 0: not sent. */
  def getCorsMaxAge: Int = corsMaxAge
}

/** A resource of a published REST service: a name and its operations. */
class ModelPublishedRestServiceResource(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Operations", elementType = classOf[ModelPublishedRestServiceOperation])
  protected var operations: util.List[ModelPublishedRestServiceOperation] = new util.ArrayList[ModelPublishedRestServiceOperation]

  def getName: String = name

  def getOperations: util.List[ModelPublishedRestServiceOperation] = Collections.unmodifiableList(operations)
}

/**
 * An operation of a resource: the HTTP method and path (relative to the service, with "{name}" for
 * path parameters) it answers, the microflow it runs with its parameters, and the mappings of the
 * request body and of the result.
 */
class ModelPublishedRestServiceOperation(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "HttpMethod") protected var httpMethod: ModelHttpMethod = ModelHttpMethod.GET
  @ModelProperty(name = "Path") protected var path: String = ""
  @ModelProperty(name = "Microflow") protected var microflow: String = _
  @ModelProperty(name = "Parameters", elementType = classOf[ModelRestOperationParameter])
  protected var parameters: util.List[ModelRestOperationParameter] = new util.ArrayList[ModelRestOperationParameter]
  @ModelProperty(name = "ImportMapping") protected var importMapping: String = _
  @ModelProperty(name = "ExportMapping") protected var exportMapping: String = _
  @ModelProperty(name = "ObjectHandlingBackup") protected var objectHandlingBackup: ModelObjectHandlingBackupEnum = ModelObjectHandlingBackupEnum.CREATE
  @ModelProperty(name = "Commit") protected var commit: ModelCommitEnum = ModelCommitEnum.YES

  def getHttpMethod: ModelHttpMethod = httpMethod

  def getPath: String = Option(path).getOrElse("")

  def getMicroflow: String = microflow

  def getParameters: util.List[ModelRestOperationParameter] = Collections.unmodifiableList(parameters)

  def getImportMapping: String = importMapping

  def getExportMapping: String = exportMapping

  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup

  def getCommit: ModelCommitEnum = commit
}

/** A parameter of an operation: where its argument comes from and the microflow parameter it fills. */
class ModelRestOperationParameter(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "MicroflowParameter") protected var microflowParameter: String = _
  @ModelProperty(name = "DataType") protected var dataType: String = "String"
  @ModelProperty(name = "ParameterType") protected var parameterType: ModelRestOperationParameterType = ModelRestOperationParameterType.QUERY

  def getName: String = name

  /** The microflow parameter, by name or qualified ("Module.Microflow.Parameter"). */
  def getMicroflowParameter: String = Option(microflowParameter).getOrElse(name)

  def getDataType: String = dataType

  def getParameterType: ModelRestOperationParameterType = parameterType
}

sealed abstract class ModelRestOperationParameterType(val name: String) {
  override def toString: String = name
}

object ModelRestOperationParameterType {
  case object PATH extends ModelRestOperationParameterType("PATH")
  case object QUERY extends ModelRestOperationParameterType("QUERY")
  case object HEADER extends ModelRestOperationParameterType("HEADER")
  case object BODY extends ModelRestOperationParameterType("BODY")
  case object FORM extends ModelRestOperationParameterType("FORM")

  val values: Seq[ModelRestOperationParameterType] = Seq(PATH, QUERY, HEADER, BODY, FORM)

  def valueOf(name: String): ModelRestOperationParameterType =
    values.find(_.name.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"Unknown parameter type '$name'."))
}

/** How a caller of a published REST service logs in. */
sealed abstract class ModelRestAuthenticationType(val name: String) {
  override def toString: String = name
}

object ModelRestAuthenticationType {
  /** User name and password of a user, in the Authorization header. */
  case object BASIC extends ModelRestAuthenticationType("BASIC")
  /** The caller's session (the session cookie and the CSRF token header). */
  case object SESSION extends ModelRestAuthenticationType("SESSION")
  /** The service's authentication microflow gives the user. */
  case object CUSTOM extends ModelRestAuthenticationType("CUSTOM")

  val values: Seq[ModelRestAuthenticationType] = Seq(BASIC, SESSION, CUSTOM)

  def valueOf(name: String): ModelRestAuthenticationType =
    values.find(_.name.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"Unknown authentication type '$name'."))
}
