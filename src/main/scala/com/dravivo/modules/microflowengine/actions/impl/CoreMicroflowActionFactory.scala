package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}

/**
 * The factory of the core's own microflow actions, registered by the core plug-in for the model action classes
 * of getClasses. The model format of this runtime has no core microflow action classes yet, so none is
 * registered, and an action of another class is refused.
 */
class CoreMicroflowActionFactory extends MicroflowActionFactory {
  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
    throw new MicroflowException(null, s"The core has no microflow action for ${modelMicroflowAction.getClass.getName}.")
}

object CoreMicroflowActionFactory {
  /** The model action classes the core builds actions for. */
  def getClasses: java.util.Set[Class[_ <: ModelMicroflowAction]] = java.util.Collections.emptySet()
}
