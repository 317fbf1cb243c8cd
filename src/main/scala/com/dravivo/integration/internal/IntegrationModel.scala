package com.dravivo.integration.internal

import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestService}
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ProjectModelStore

import scala.jdk.CollectionConverters._

/**
 * The documents of the model the integration serves and uses, read from the project's modules
 * when first asked for (the project is loaded by then).
 */
class IntegrationModel(projectStore: ProjectModelStore) {

  /** The documents of the class in all modules, read anew on every call. */
  def documents[D <: ModelDocument](documentClass: Class[D]): Vector[D] =
    Option(projectStore.getProject).toVector
      .flatMap(_.getModules.asScala)
      .flatMap(_.getDocuments(documentClass).asScala)

  lazy val oDataServices: Vector[ModelPublishedODataService] = documents(classOf[ModelPublishedODataService])

  lazy val restServices: Vector[ModelPublishedRestService] = documents(classOf[ModelPublishedRestService])

  lazy val webServices: Vector[ModelVersionedService] = documents(classOf[ModelVersionedService])

  /** By qualified name. */
  lazy val importMappings: Map[String, ModelImportMapping] =
    documents(classOf[ModelImportMapping]).map(m => m.getQualifiedName -> m).toMap

  /** By qualified name. */
  lazy val exportMappings: Map[String, ModelExportMapping] =
    documents(classOf[ModelExportMapping]).map(m => m.getQualifiedName -> m).toMap

  /** The actions of the app services, by qualified name. */
  lazy val appServiceActions: Map[String, com.dravivo.integration.model.appservices.ModelAppServiceAction] =
    documents(classOf[com.dravivo.integration.model.appservices.ModelAppService])
      .flatMap(_.getActions.asScala).map(a => a.getQualifiedName -> a).toMap
}
