package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.session.{SessionFactory, User}
import com.dravivo.core.actionmanagement.internal.LoginActionHandler
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.ISession

/**
 * Signs a user in with the "username" and "password" parameters: the System.User of that name must
 * exist, not be blocked, and its stored password hash must match. The licence check of sessions
 * applies; on success a new user session is returned.
 */
class LoginActionHandlerImpl(component: LocalComponent, params: Map[String, _ <: AnyRef]) extends LoginActionHandler {

  override def getUserName(): String = params.get("username").map(String.valueOf).orNull

  @throws[Exception]
  override def executeAction(): ISession = {
    val userName = getUserName()
    val password = params.get("password").map(String.valueOf).orNull
    if (userName == null || password == null) throw new DravivoRuntimeException("Sign-in needs a user name and a password.", null)
    val context = component.createSystemContext()
    val userObject = component.core.createXPathQuery("//System.User[Name = $name]")
      .setVariable("name", userName)
      .execute(context)
    val found = if (userObject.isEmpty) None else Some(userObject.get(0))
    val valid = found.filter { user =>
      // A model without the Blocked attribute blocks no one.
      !scala.util.Try(user.getValue[java.lang.Boolean](context, "Blocked")).toOption.flatMap(Option(_)).exists(_.booleanValue) &&
        PasswordHashing.verify(password, user.getValue[String](context, "Password"))
    }
    val user = new User(component, context,
      valid.getOrElse(throw new DravivoRuntimeException("Sign-in failed: unknown user name, blocked user or wrong password.", null)))
    component.licenseUtil.checkSession(user)
    SessionFactory.createUserSession(component, user)
  }
}
