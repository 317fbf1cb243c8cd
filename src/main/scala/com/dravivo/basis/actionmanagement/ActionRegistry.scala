package com.dravivo.basis.actionmanagement

import com.dravivo.core.actionmanagement.internal.ActionHandler
import com.dravivo.systemwideinterfaces.core.UserAction

import scala.collection.concurrent.TrieMap

/** Keeps the registered user action classes by their action name. */
class ActionRegistry extends IActionRegistry {

  private val actions = TrieMap.empty[String, Class[_ <: UserAction[_]]]

  override def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit =
    actions.put(ActionHandler.convertToActionName(klazz.getName), klazz)

  override def getUserActions: Map[String, Class[_ <: UserAction[_]]] = actions.readOnlySnapshot().toMap
}
