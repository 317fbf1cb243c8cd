/*
 * Each run of this system action first deletes the System.Session objects whose LastActive lies
 * before now minus the session timeout, when the entity has that attribute, and then runs the
 * unreferenced file cleanup; a cleanup failure is logged as a warning and does not fail the
 * action.
 */
package com.dravivo.basis.action.system

import java.util.Date

import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup

import scala.util.control.NonFatal

/**
 * The periodic work of the cluster leader: deletes the System.Session objects that have not been
 * active for longer than the session timeout, and cleans up unreferenced files.
 */
class ClusterLeaderManagementAction(component: LocalComponent, unreferencedFileCleanup: UnreferencedFileCleanup)
  extends CoreAction[AnyRef](component.createSystemContext()) {

  private val logger = component.core.getLogger("Cluster")

  setActionName("ClusterLeaderManagementAction")

  override def execute(): AnyRef = {
    val core = component.core
    if (ActiveSessions.hasAttribute(core, ActiveSessions.SessionEntity, "LastActive")) {
      val context = component.createSystemContext()
      // For example, with a timeout of 600000 ms, a run at time T deletes the sessions last active
      // before T minus 600000.
      val cutoff = new Date(System.currentTimeMillis() - component.configuration.getSessionTimeout)
      val expired = core.createXPathQuery("//" + ActiveSessions.SessionEntity + "[LastActive < $cutoff]")
        .setVariable("cutoff", cutoff)
        .execute(context)
      if (!expired.isEmpty) {
        core.delete(context, expired)
        logger.debug("Deleted " + expired.size + " expired sessions.")
      }
    }
    try unreferencedFileCleanup.cleanup()
    catch { case NonFatal(e) => logger.warn("Cleaning up unreferenced files failed.", e) }
    // The action has no result to give back, so it returns null.
    null
  }
}
