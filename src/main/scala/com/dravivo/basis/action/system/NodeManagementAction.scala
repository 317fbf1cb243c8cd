package com.dravivo.basis.action.system

import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.impl.NodeManagement
import com.dravivo.basis.session.SessionManager
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup

import scala.util.control.NonFatal

/**
 * The periodic work of every node: stores now as the LastUpdate of this node's System.XASInstance
 * object (when the model has it), so the leader sees the node is alive, and cleans up the
 * unreferenced files this node stored.
 */
class NodeManagementAction(nodeManagement: NodeManagement, unreferencedFileCleanup: UnreferencedFileCleanup,
                           sessionManager: SessionManager, context: Context)
  extends CoreAction[AnyRef](context) {

  private val core = context.getSession().getComponent.core
  private val logger = core.getLogger("Cluster")

  setActionName("NodeManagementAction")

  override def execute(): AnyRef = {
    val systemContext = sessionManager.createSystemContext()
    if (ActiveSessions.hasAttribute(core, "System.XASInstance", "LastUpdate"))
      Option(core.retrieveId(systemContext, nodeManagement.instanceId())).foreach { instance =>
        instance.setValue(systemContext, "LastUpdate", new Date)
        core.commit(systemContext, java.util.Collections.singletonList(instance))
      }
    try unreferencedFileCleanup.cleanup()
    catch { case NonFatal(e) => logger.warn("Cleaning up unreferenced files failed.", e) }
    null
  }
}
