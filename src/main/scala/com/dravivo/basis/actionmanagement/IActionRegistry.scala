package com.dravivo.basis.actionmanagement

import com.dravivo.systemwideinterfaces.core.UserAction

/** The Java user actions the runtime knows, by their qualified class name. */
trait IActionRegistry {
  def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit

  /** The registered action classes by action name (their qualified name without ".actions."). */
  def getUserActions: Map[String, Class[_ <: UserAction[_]]]
}
