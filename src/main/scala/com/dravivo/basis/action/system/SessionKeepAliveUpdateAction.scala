package com.dravivo.basis.action.system

import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.CoreAction

/**
 * Keeps alive the user sessions in which actions run now: marks them active and stores that moment
 * as the LastActive of their System.Session objects, so that they are not taken for expired.
 */
class SessionKeepAliveUpdateAction(component: LocalComponent)
  extends CoreAction[AnyRef](component.createSystemContext()) {

  setActionName("SessionKeepAliveUpdateAction")

  override def execute(): AnyRef = {
    val sessions = ActiveSessions.userSessionsWithExecutions(component.runtime)
    sessions.foreach(_.keepAlive())
    ActiveSessions.stampSessionObjects(component.core, component.createSystemContext(), sessions, "LastActive")
    null
  }
}
