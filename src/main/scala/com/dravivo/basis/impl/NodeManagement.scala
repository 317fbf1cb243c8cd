package com.dravivo.basis.impl

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * This runtime instance as a node of the cluster: at its creation it stores a System.XASInstance object for the
 * instance (its XASId), whose id is the instance id other objects refer to (scheduled events, unreferenced
 * files); at shutdown that object is deleted again.
 */
class NodeManagement(core: InternalCore) {
  private val logger = core.getLogger("Cluster")

  private val xasInstance: IDravivoObject = {
    val context = core.createSystemContext()
    val instance = core.instantiate(context, "System.XASInstance")
    instance.setValue(context, "XASId", core.getXASId)
    core.commit(context, java.util.Collections.singletonList(instance))
    logger.debug(s"Registered this instance (${core.getXASId}) as node ${instance.getId()}.")
    instance
  }

  def instanceId(): IDravivoIdentifier = xasInstance.getId()

  def deleteXasInstance(): Unit = {
    // the stored object: its version (optimistic locking) follows the heartbeat's commits
    val context = core.createSystemContext()
    Option(core.retrieveId(context, instanceId())).foreach(core.delete(context, _))
    logger.debug(s"Removed this instance (${core.getXASId}) from the nodes.")
  }
}
