package com.dravivo.integration.webservices.publish.handling

import com.dravivo.basis.action.user.PasswordHashing
import com.dravivo.basis.session.User
import com.dravivo.systemwideinterfaces.core.IContext

/** The core's check of the credentials a web service call gives. */
object Core {

  /**
   * Throws when the user is missing, may not call web services (not a web service user, blocked,
   * inactive) or the password does not match the user's stored hash.
   */
  def authenticate(context: IContext, user: User, password: String): Unit = {
    if (user == null) throw new SecurityException("Unknown user name or wrong password.")
    WebServiceUserValidator.validate(user).left.foreach(reason => throw new SecurityException(reason))
    if (!PasswordHashing.verify(password, user.getDravivoObject.getValue[String](context, "Password")))
      throw new SecurityException("Unknown user name or wrong password.")
  }
}
