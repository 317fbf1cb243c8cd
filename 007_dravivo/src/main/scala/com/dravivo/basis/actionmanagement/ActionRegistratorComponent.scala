/*
 * Exposes user-action registration to other bundles as a declarative-services component,
 * forwarding each call to the action registry and load notification of the injected runtime.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.component.MxRuntime
import com.dravivo.core.actionmanagement.IActionRegistrator
import com.dravivo.systemwideinterfaces.core.UserAction
import org.osgi.service.component.annotations.{Component, Reference}

@Component
class ActionRegistratorComponent extends IActionRegistrator {

  private var actionRegistry: IActionRegistry = _
  private var mxRuntime: MxRuntime = _

  /**
   * Both fields are set only here, so the other methods depend on this injection having run first.
   */
  @Reference
  def setActionRegistry(mxRuntime: MxRuntime): Unit = {
    this.mxRuntime = mxRuntime
    this.actionRegistry = mxRuntime.getActionRegistry
  }

  override def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit = actionRegistry.registerUserAction(klazz)

  override def bundleComponentLoaded(): Unit = mxRuntime.bundleComponentLoaded()
}
