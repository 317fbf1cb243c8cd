package com.dravivo.basis.action.admin

import com.dravivo.basis.action.user.PasswordHashing
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/** Finding and storing the runtime's administrator (a System.User object) for the admin user actions. */
private[admin] object AdminUsers {
  val UserEntity = "System.User"
  val RoleEntity = "System.UserRole"
  val RolesAssociation = "System.UserRoles"
  val DefaultUserName = "Administrator"

  def find(component: LocalComponent, context: IContext, entity: String, name: String): Option[IDravivoObject] =
    component.core.createXPathQuery(s"//$entity[Name = $$name]")
      .setVariable("name", name)
      .execute(context)
      .asScala.headOption

  /** Stores the hash of the password (never the password itself) and commits the user. */
  def setPasswordAndCommit(component: LocalComponent, context: IContext, user: IDravivoObject, password: String): Unit = {
    user.setValue(context, "Password", PasswordHashing.hash(password))
    component.core.commit(context, java.util.Collections.singletonList(user))
  }
}
