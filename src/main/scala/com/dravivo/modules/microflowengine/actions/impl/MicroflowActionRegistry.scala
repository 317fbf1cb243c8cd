package com.dravivo.modules.microflowengine.actions.impl

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory

/**
 * Which factory builds the runtime action for each kind of model microflow action. Modules
 * register their factories through the runtime's registerMicroflowActionFactory.
 */
class MicroflowActionRegistry {

  private val factories = new ConcurrentHashMap[Class[_ <: ModelMicroflowAction], MicroflowActionFactory]()

  /**
   * A later registration for the same model action class replaces the earlier one.
   */
  def registerMicroflowActionFactory(factory: MicroflowActionFactory,
                                     actions: Set[Class[_ <: ModelMicroflowAction]]): Unit =
    actions.foreach(action => factories.put(action, factory))

  /** The factory registered for the model action class or the nearest of its superclasses. */
  def getFactory(actionClass: Class[_]): Option[MicroflowActionFactory] =
    Iterator.iterate[Class[_]](actionClass)(_.getSuperclass).takeWhile(_ != null)
      .map(cls => Option(factories.get(cls))).collectFirst { case Some(factory) => factory }
}
