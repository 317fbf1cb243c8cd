/*
 * Ends a session by wrapping its raw object in a PersistentSession and handing that to the session
 * manager; implementers supply all three abstract dependencies.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.conf.Configuration
import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait SessionCleanup {
  protected val component: LocalComponent
  protected val sessionManager: SessionManager
  protected val configuration: Configuration

  def destroySession(sessionObject: IDravivoObject): Unit = {
    val session = new PersistentSession(component, sessionObject)
    // The wait limit is the cluster manager query timeout, read from configuration on every call.
    sessionManager.destroy(session, configuration.getClusterManagerQueryTimeout)
  }
}
