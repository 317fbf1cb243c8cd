package com.dravivo.modules.microflowengine

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.UserAction

/**
 * The microflow engine of the runtime in its plainest form: it knows the Java actions microflows
 * may call, as the action registry holds them at (re)load.
 */
class MicroflowEngineImpl(logger: ILogNode) extends MicroflowEngine {

  @volatile private var javaActions: Map[String, Class[_ <: UserAction[_]]] = Map.empty

  override def reload(actionRegistry: IActionRegistry): Unit = {
    javaActions = actionRegistry.getUserActions
    logger.debug("Microflow engine loaded with " + javaActions.size + " Java action(s).")
  }
}
