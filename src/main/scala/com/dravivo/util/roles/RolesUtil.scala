package com.dravivo.util.roles

import java.util

import com.dravivo.modelstorage.ProjectModelStore

import scala.jdk.CollectionConverters._

/** The user roles of the project that given roles name. */
object RolesUtil {

  /**
   * The names of the project's user roles among the given roles: a role is named by its name or
   * qualified with a module ("Shop.User"); names that are no user role of the project are dropped.
   */
  def getActualRoles(projectStore: ProjectModelStore, roles: util.List[String]): util.Set[String] = {
    val known = projectRoleNames(projectStore)
    Option(roles).map(_.asScala).getOrElse(Nil).iterator
      .map(role => if (known.contains(role)) role else role.split('.').last)
      .filter(known.contains)
      .toSet.asJava
  }

  private def projectRoleNames(projectStore: ProjectModelStore): Set[String] =
    Option(projectStore.getProject).map(_ => projectStore.getUserRoles.asScala.map(_.getName).toSet).getOrElse(Set.empty)
}
