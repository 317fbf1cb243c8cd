package com.dravivo.integration.model.webservices

import java.util
import java.util.{Collections, UUID}

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * A version of a published SOAP web service: its name and version (the request path below "ws/"
 * is "Name/Version"; version 0 is also served at "Name"), whether callers without a login may call
 * it, and its operations.
 */
class ModelVersionedService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Version") protected var versionNumber: Int = 0
  @ModelProperty(name = "AllowAnonymous") protected var anonymous: Boolean = false
  @ModelProperty(name = "Operations", elementType = classOf[ModelPublishedOperation])
  protected var operations: util.List[ModelPublishedOperation] = new util.ArrayList[ModelPublishedOperation]

  override def getName: String = name

  def serviceName: String = name

  def version: Int = versionNumber

  def allowAnonymous: Boolean = anonymous

  def getOperations: util.List[ModelPublishedOperation] = Collections.unmodifiableList(operations)
}

/** An operation of a published web service: the microflow it runs and its parameters. */
class ModelPublishedOperation(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Microflow") protected var microflow: String = _
  @ModelProperty(name = "Parameters", elementType = classOf[ModelPublishedParameter])
  protected var parameters: util.List[ModelPublishedParameter] = new util.ArrayList[ModelPublishedParameter]

  def getName: String = name

  def getMicroflow: String = microflow

  def getParameters: util.List[ModelPublishedParameter] = Collections.unmodifiableList(parameters)
}

/**
 * A parameter of an operation: the element of the request that gives it, the microflow parameter
 * it fills (its name, unless given) and its data type ("Integer", ..., or an entity: an object id).
 */
class ModelPublishedParameter(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "MicroflowParameter") protected var microflowParameter: String = _
  @ModelProperty(name = "DataType") protected var dataType: String = "String"

  def getName: String = name

  def getMicroflowParameter: String = Option(microflowParameter).getOrElse(name)

  def getDataType: String = dataType
}
