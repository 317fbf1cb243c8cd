/*
 * Handles update_admin_user: once the runtime runs and a password is given, it finds the named
 * System.User in a system context and replaces its stored password hash in one commit.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

/** Sets a new "password" for the administrator named "username" (default Administrator). */
class UpdateAdminUserAction(component: LocalComponent, runtime: MxRuntime)
  extends RuntimeAdminAction("update_admin_user", runtime) {

  import AdminUsers._

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    val password = requiredString(params, "password")
    val userName = params.optString("username", DefaultUserName)
    val context = component.createSystemContext()
    // A missing user is an error, so this action never creates one; only the password changes, and
    // name and roles stay as they were.
    val user = find(component, context, UserEntity, userName)
      .getOrElse(throw new AdminException(s"There is no user '$userName'; use create_admin_user to create it.", getName, 1, null))
    setPasswordAndCommit(component, context, user, password)
    new JSONObject().put("username", userName).put("updated", true)
  }
}
