/*
 * OSGi component that builds action handlers for a context from the action manager and log manager
 * it gets by reference. Core handlers receive both services and the context. Login handlers
 * receive the session's component and the parameters. Name conversion is left to the imported
 * ActionHandler helper.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.action.user.LoginActionHandlerImpl
import com.dravivo.basis.session.Session
import com.dravivo.core.actionmanagement.internal.ActionHandler._
import com.dravivo.core.actionmanagement.internal.{
  CoreActionHandler,
  HandlerFactory,
  LoginActionHandler
}
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component
class ActionHandlerFactory @Activate() (
    @Reference private[this] val actionManager: ActionManager,
    @Reference private[this] val logManager: ILogManager
) extends HandlerFactory {

  def createCoreActionHandler(context: IContext): CoreActionHandler =
    new CoreActionHandlerImpl(actionManager, logManager, context)

  def createLoginActionHandler(
      context: IContext,
      params: Map[String, _ <: AnyRef]
  ): LoginActionHandler = {
    // The context's session must be a Session, or this cast throws ClassCastException.
    new LoginActionHandlerImpl(
      context.getSession.asInstanceOf[Session].getComponent,
      params
    )
  }

  def validateAndConvertToActionName(classOrActionName: String): String = {
    convertToActionName(classOrActionName)
  }
}
