/*
 * Provides a session with no user, for work done by the system itself. It gets a random id and
 * passes true to Session. User-related queries return null, return empty role sets, or throw.
 * Because it is AutoCloseable, it can be used with Using and is destroyed on close.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core._

import java.util
import java.util.UUID

class SystemSession(localComponent: LocalComponent)
  extends Session(localComponent, UUID.randomUUID, true) with AutoCloseable {

  if (logger.isTraceEnabled) logger.trace("Created system session '" + getId + "'")

  /**
   * Closing destroys the session, so a Using block ends the session when the block ends.
   */
  override def close(): Unit = destroy

  override def getUser(context: IContext): IUser =
    null

  override def getUserName(): String =
    "system session"

  /**
   * There is no user id to return, so callers must not ask for one on a system session.
   */
  override def getUserId(): IDravivoIdentifier =
    throw new RuntimeException("No user is bound to a system session.")

  /**
   * A new empty set is returned on each call, so changes to it affect nothing.
   */
  override def getUserRolesNames(): util.Set[String] =
    new util.HashSet[String]

  override def getGrantableRoleNames(): util.Set[String] =
    new util.HashSet[String]

  override def getCsrfToken(): String =
    throw new RuntimeException("No CSRF token is bound to a system session.")

  override def getReadOnlyHashKey: String =
    throw new RuntimeException("No read only hash key is bound to a system session.")

  override protected def cleanup(): Unit =
    if (logger.isTraceEnabled) logger.trace("Remove system session '" + getId + "'")

}
