package com.dravivo.modelstorage

import java.util

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaModel
import com.dravivo.model.projects.ModelProject
import com.dravivo.model.scheduledevents.ModelScheduledEvent
import com.dravivo.model.security.{ModelProjectSecurity, ModelUserRole}
import com.dravivo.model.settings.ModelProjectSettings
import com.dravivo.model.texts.{ModelSystemTexts, ModelText}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

import scala.jdk.CollectionConverters._

/**
 * The loaded project model: the project, its settings and security, and the domain model built from it (meta
 * objects and associations), which the core hands to the connection bus. Filled by ProjectModelStoreLoader.
 */
class ProjectModelStore {

  @volatile private var loaded: Option[(ModelProject, MetaModel)] = None
  @volatile private var texts: Map[String, ModelText] = Map.empty

  private def current: (ModelProject, MetaModel) =
    loaded.getOrElse(throw new ModelStoreException("The project model has not been loaded yet."))

  /**
   * Replaces the held model with the given project and the elements read with it that have an id (its texts among
   * them); fails (keeping the held model) if its domain model is inconsistent.
   */
  def setProject(project: ModelProject, identified: Iterable[ModelElement] = Nil): Unit = {
    val metaModel = new MetaModel(project)
    loaded = Some(project -> metaModel)
    texts = identified.collect { case text: ModelText => text.id.toString -> text }.toMap
  }

  /** The model's text with that key (its id), if any. */
  def getText(key: String): Option[ModelText] = texts.get(key)

  /** The system text keys (e.g. "mxui.common.true") and the keys of the project's texts for them. */
  def getSystemTextKeyMapping: util.Map[String, String] =
    Option(current._1.getDocument(classOf[ModelSystemTexts])).map(_.texts.map { case (key, text) => key -> text.id.toString })
      .getOrElse(Map.empty[String, String]).asJava

  /**
   * The pattern a date-time is shown with in the language: the widget's own pattern for the format "custom"; empty
   * for the others, which take the language's own (the project defines no patterns of its own per language).
   */
  def getCustomDateFormatPattern(languageCode: String, dateFormat: String, customDateFormat: String): String =
    if (dateFormat == "custom") customDateFormat else ""

  /** The project, or null before the model is loaded. */
  def getProject: ModelProject = loaded.map(_._1).orNull

  def getMetaModel: MetaModel = current._2

  /** The project settings (an empty settings document when the model has none). */
  def getProjectSettings: ModelProjectSettings =
    Option(current._1.getDocument(classOf[ModelProjectSettings])).getOrElse(ProjectModelStore.EmptySettings)

  def getUserRoles: util.List[ModelUserRole] =
    Option(current._1.getDocument(classOf[ModelProjectSecurity])).map(_.getUserRoles).getOrElse(util.List.of())

  /** The code of the project's default language (en_US when the model sets none). */
  def defaultLanguage(): String = Option(getProjectSettings.getLanguageSettings).map(_.getDefaultLanguageCode).getOrElse("en_US")

  /** The project's language codes, the default one first. */
  def getLanguageCodes: util.List[String] =
    Option(getProjectSettings.getLanguageSettings).map(_.getLanguageCodes).getOrElse(util.List.of(defaultLanguage()))

  /** The model of the modules, as the runtime's component reads it. */
  def getComponentStore: ComponentModelStore = new ComponentModelStore(this)

  /** All entities of the domain model. */
  def getMetaObjects: util.Collection[IMetaObject] = new util.ArrayList[IMetaObject](getMetaModel.metaObjects.asJava)

  /** All associations of the domain model. */
  def getMetaAssociations: util.Collection[IMetaAssociation] = new util.ArrayList[IMetaAssociation](getMetaModel.metaAssociations.asJava)
}

object ProjectModelStore {
  private val EmptySettings = com.dravivo.model.ModelClassMap.withDefaultParts(Nil)
}

/** The model of the project's modules: the settings, the scheduled events (by qualified name). */
class ComponentModelStore(projectStore: ProjectModelStore) {

  def getSettings: ModelProjectSettings = projectStore.getProjectSettings

  /** The documents of the class in the modules by qualified name, in the modules' order (none before the model is loaded). */
  private def documents[D <: com.dravivo.model.projects.ModelDocument](documentClass: Class[D]): util.Map[String, D] = {
    val documents = new util.LinkedHashMap[String, D]()
    Option(projectStore.getProject).foreach(_.getModules.forEach { module =>
      module.getDocuments(documentClass).forEach(document => documents.put(document.getQualifiedName, document))
    })
    documents
  }

  /** The microflows of the modules by qualified name. */
  def getMicroflows: util.Map[String, com.dravivo.model.microflows.ModelMicroflow] = documents(classOf[com.dravivo.model.microflows.ModelMicroflow])

  /** The images of the modules by qualified name. */
  def images: Map[String, com.dravivo.model.images.ModelImage] = documents(classOf[com.dravivo.model.images.ModelImage]).asScala.toMap

  def getScheduledEvents: util.Map[String, ModelScheduledEvent] = documents(classOf[ModelScheduledEvent])
}
