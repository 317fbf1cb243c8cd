/*
 * Handles create_admin_user: once the runtime runs and a password is given, it looks the name up
 * in a system context, refuses an existing user, instantiates a System.User, links an optional
 * role and stores the hashed password in one commit.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

/**
 * Creates the administrator: a System.User named "username" (default Administrator) with the given
 * "password" and, when "user_role" names a System.UserRole, that role. Fails when the user exists.
 */
class CreateAdminUserAction(component: LocalComponent, runtime: MxRuntime)
  extends RuntimeAdminAction("create_admin_user", runtime) {

  import AdminUsers._

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    val password = requiredString(params, "password")
    val userName = params.optString("username", DefaultUserName)
    val context = component.createSystemContext()
    if (find(component, context, UserEntity, userName).isDefined)
      throw new AdminException(s"User '$userName' exists already; use update_admin_user to change its password.", getName, 1, null)
    val user = component.core.instantiate(context, UserEntity)
    user.setValue(context, "Name", userName)
    // An empty user_role counts as none, while a role name that matches no System.UserRole aborts
    // the request before the commit.
    Option(params.optString("user_role", null)).filter(_.nonEmpty).foreach { roleName =>
      val role = find(component, context, RoleEntity, roleName)
        .getOrElse(throw new AdminException(s"There is no user role '$roleName'.", getName, 1, null))
      user.setValue(context, RolesAssociation, java.util.Collections.singletonList(role.getId))
    }
    // Name and role are set on the new object first, so the single commit stores them together
    // with the password hash.
    setPasswordAndCommit(component, context, user, password)
    new JSONObject().put("username", userName).put("created", true)
  }
}
