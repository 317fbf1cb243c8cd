/*
 * Keeps two independent TrieMaps: user action classes keyed by their converted class name, and
 * named functions keyed by the name as given. A second registration under the same key replaces
 * the first.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.core.actionmanagement.internal.ActionHandler
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

import scala.collection.concurrent.TrieMap

/** Keeps the registered user action classes by their action name. */
class ActionRegistry extends IActionRegistry {

  private val actions = TrieMap.empty[String, Class[_ <: UserAction[_]]]

  override def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit =
    actions.put(ActionHandler.convertToActionName(klazz.getName), klazz)

  override def getUserActions: Map[String, Class[_ <: UserAction[_]]] = actions.readOnlySnapshot().toMap

  private val namedActions = TrieMap.empty[String, (IContext, Array[AnyRef]) => Unit]

  override def registerUserAction(name: String, action: (IContext, Array[AnyRef]) => Unit): Unit = namedActions.put(name, action)

  override def getNamedUserAction(name: String): Option[(IContext, Array[AnyRef]) => Unit] = namedActions.get(name)

  /**
   * The name goes through the same conversion as at registration. The first constructor with one
   * parameter more than params is called, with the context first; for example, two params need a
   * three-parameter constructor.
   */
  override def createJavaAction[T](context: IContext, name: String, params: Array[AnyRef]): Option[T] =
    actions.get(ActionHandler.convertToActionName(name))
      .flatMap(_.getConstructors.find(_.getParameterCount == params.length + 1))
      .map(_.newInstance(context +: params: _*).asInstanceOf[T])
}
