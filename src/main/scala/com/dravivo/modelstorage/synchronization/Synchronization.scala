package com.dravivo.modelstorage.synchronization

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

/**
 * Brings the objects that stand for parts of the model in line with the model after a deployment: a System.UserRole
 * per user role of the project security and a System.Language per language of the project settings. Objects of
 * roles and languages the model no longer has are deleted; existing ones are kept (and their description updated).
 */
class Synchronization(component: LocalComponent) {

  private val UserRoleEntity = "System.UserRole"
  private val LanguageEntity = "System.Language"

  def synchronizeObjectInstances(): Unit = {
    val store = component.projectStore
    val roles = store.getUserRoles.asScala.map(role => role.getName -> role.getDescription).toMap
    synchronize(UserRoleEntity, "Name", roles, "Description")
    val languages = store.getLanguageCodes.asScala.map(code => code -> code).toMap
    synchronize(LanguageEntity, "Code", languages, "Description")
  }

  /** Makes the objects of the entity match the wanted key -> description pairs. */
  private def synchronize(entity: String, keyMember: String, wanted: Map[String, String], descriptionMember: String): Unit = {
    val core = component.core
    val context = component.createSystemContext()
    val existing = core.retrieveXPathQuery(context, s"//$entity").asScala.toList
    val existingByKey = existing.map(o => o.getValue[String](context, keyMember) -> o).toMap

    val obsolete = existing.filterNot(o => wanted.contains(o.getValue[String](context, keyMember)))
    if (obsolete.nonEmpty) core.delete(context, obsolete.asJava)

    val changed: List[IDravivoObject] = wanted.toList.sortBy(_._1).flatMap { case (key, description) =>
      existingByKey.get(key) match {
        case Some(o) if o.getValue[String](context, descriptionMember) == description => None
        case Some(o) =>
          o.setValue(context, descriptionMember, description)
          Some(o)
        case None =>
          val o = core.instantiate(context, entity)
          o.setValue(context, keyMember, key)
          o.setValue(context, descriptionMember, description)
          Some(o)
      }
    }
    if (changed.nonEmpty) core.commit(context, changed.asJava)
  }
}
