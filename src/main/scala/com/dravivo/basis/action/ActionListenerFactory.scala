package com.dravivo.basis.action

import com.dravivo.basis.actionmanagement.ActionHandlerFactory
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.internal.ActionHandler

/**
 * Wires the action handling of a component: from its construction on, actions created in contexts
 * of the component's runtime (found by its XAS id) get their handlers from the component's action
 * manager.
 */
class ActionListenerFactory(component: LocalComponent) {
  ActionHandler.handlerFactories.put(
    component.configuration.getXASId,
    new ActionHandlerFactory(component.actionManager, component.runtime.getLogManager)
  )
}
