package com.dravivo.basis.actionmanagement

import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

/** The Java user actions the runtime knows, by their qualified class name; it creates them by name. */
trait IActionRegistry {
  def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit

  /** The registered action classes by action name (their qualified name without ".actions."). */
  def getUserActions: Map[String, Class[_ <: UserAction[_]]]

  /** Registers an action a module runs by name with its parameters (e.g. "DravivoWorkflows-ExecuteWorkflow"). */
  def registerUserAction(name: String, action: (IContext, Array[AnyRef]) => Unit): Unit

  /** The action registered under the name by registerUserAction(name, action), if there is one. */
  def getNamedUserAction(name: String): Option[(IContext, Array[AnyRef]) => Unit]

  /** A new instance of the registered action class of that name, made of the context and the parameters; None when no such class takes them. */
  def createJavaAction[T](context: IContext, name: String, params: Array[AnyRef]): Option[T]
}
