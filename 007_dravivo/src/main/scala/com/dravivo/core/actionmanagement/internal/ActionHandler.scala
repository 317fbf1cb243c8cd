/*
 * Picks a HandlerFactory for a context and uses it to build core and login handlers. A factory
 * registered in handlerFactories under the context's XAS id wins; otherwise the factory set on the
 * calling thread through setHandlerFactory is used, and with neither an IllegalStateException is
 * thrown.
 */
package com.dravivo.core.actionmanagement.internal

import java.util

import com.dravivo.systemwideinterfaces.core.IContext

import scala.collection.concurrent
import scala.collection.mutable
import scala.jdk.CollectionConverters._

object ActionHandler {
  private val fallbackHandlerFactory = new ThreadLocal[HandlerFactory]()
  private[dravivo] val handlerFactories: mutable.Map[String, HandlerFactory] = concurrent.TrieMap.empty[String, HandlerFactory]

  def createCoreHandler(context: IContext): CoreActionHandler = {
    handlerFactory(context).createCoreActionHandler(context)
  }

  def createLoginHandler(context: IContext, params: util.Map[String, _ <: AnyRef]): LoginActionHandler = {
    handlerFactory(context).createLoginActionHandler(context, params.asScala.toMap)
  }

  def convertToActionName(classOrActionName: String): String = {
    // Only the first '.actions.' is replaced, so 'a.actions.b.actions.C' becomes 'a.b.actions.C'.
    classOrActionName.replaceFirst("\\.actions\\.", ".")
  }

  def setHandlerFactory(handlerFactory: HandlerFactory): Unit = {
    fallbackHandlerFactory.set(handlerFactory)
  }

  private def handlerFactory(context: IContext): HandlerFactory = {
    (handlerFactories.get(context.getSystemConfiguration.getXASId) orElse Option(fallbackHandlerFactory.get()))
      .getOrElse(
        throw new IllegalStateException("ActionHandlerComponent not wired!")
      )
  }
}
