package com.dravivo.basis.session

import java.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

/**
 * Creates the sessions of the runtime's component, destroys user sessions and keeps the user roles
 * known at start. Creating it sets up the SessionFactory's log and its cleanup of collected sessions.
 */
class SessionManager(component: LocalComponent) {

  SessionFactory.initializeLog(component.runtime.getLogManager)
  SessionFactory.initializeCleanup()

  @volatile private var userRoles: Map[String, IDravivoObject] = Map.empty

  /** A new context of a new system session, with sudo rights. */
  def createSystemContext(): Context = new SystemSession(component).createSudoContext()

  /** Keeps the System.UserRole objects by their name. */
  def initializeUserRoles(roles: util.List[IDravivoObject]): Unit = {
    val context = createSystemContext()
    userRoles = roles.asScala.map(role => role.getValue[String](context, "Name") -> role).toMap
  }

  /**
   * Ends a user session: runs its cleanup and deletes its System.Session object (and an anonymous
   * user) with the given query timeout in seconds.
   */
  def destroy(session: UserSession, queryTimeout: Int): Unit = {
    session.destroy()
    session.deleteFromStorage(createSystemContext(), queryTimeout)
  }
}
