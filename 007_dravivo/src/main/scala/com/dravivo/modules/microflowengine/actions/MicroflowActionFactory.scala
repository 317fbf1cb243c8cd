/*
 * Declares how a model microflow action, together with the local component it runs in, becomes an
 * executable microflow action.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction

/**
  * Factory for creating microflow actions.
  */
trait MicroflowActionFactory {
  def createMicroflowAction(component: LocalComponent,
                            modelMicroflowAction: ModelMicroflowAction): MicroflowAction
}
