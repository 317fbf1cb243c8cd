package com.dravivo.model.projects

import java.util

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

import scala.jdk.CollectionConverters._

/**
 * The project model: its modules and its project documents (settings, security). The deployment id names this
 * version of the model; the runtime stores it in the database once the database is synchronized with the model.
 */
class ModelProject(name: String, id: String, deploymentID: String, val modules: List[ModelModule], projectDocuments: List[ModelProjectDocument])
  extends ModelElementImpl with ModelProjectExtension {

  adopt(modules)
  adopt(projectDocuments)

  def getName: String = name

  /** The project's id: the one the data file gives, or one derived from the project's name. */
  lazy val getId: java.util.UUID = Option(id).map(java.util.UUID.fromString)
    .getOrElse(java.util.UUID.nameUUIDFromBytes(("project:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)))

  def getDeploymentID: String = deploymentID

  def getModules: util.List[ModelModule] = modules.asJava

  override def getProjectDocuments: util.List[ModelProjectDocument] = projectDocuments.asJava
}

/** A module of the project and its documents (its domain model, scheduled events, ...). */
class ModelModule(name: String, documents: List[ModelDocument]) extends ModelElementImpl with ModelModuleExtension {

  adopt(documents)

  def getName: String = name

  override def getAllDocuments: util.List[ModelDocument] = documents.asJava
}

/** A document of a module (documents read by their model properties get their id and the module when built). */
abstract class ModelDocument(id: java.util.UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this() = this(null, null)

  def getName: String

  /** The module holding the document. */
  def getModule: ModelModule = getContainer.asInstanceOf[ModelModule]

  /** The document's name qualified by its module's name, e.g. "Shop.DomainModel". */
  def getQualifiedName: String = s"${getModule.getName}.$getName"
}

/** A document of the project itself (project settings, project security). */
abstract class ModelProjectDocument extends ModelElementImpl
