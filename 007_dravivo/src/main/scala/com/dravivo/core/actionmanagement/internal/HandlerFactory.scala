/*
 * Builds the core and login handlers that ActionHandler hands out, registered per XAS id or set
 * per thread.
 */
package com.dravivo.core.actionmanagement.internal

import com.dravivo.systemwideinterfaces.core.IContext

trait HandlerFactory {

  def createCoreActionHandler(context: IContext): CoreActionHandler

  def createLoginActionHandler(context: IContext, params: Map[String, _ <: AnyRef]): LoginActionHandler

  def validateAndConvertToActionName(classOrActionName: String): String

}
