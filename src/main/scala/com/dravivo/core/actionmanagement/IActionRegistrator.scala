package com.dravivo.core.actionmanagement

import com.dravivo.systemwideinterfaces.core.UserAction

/** Lets a module register its Java user actions with the runtime. */
trait IActionRegistrator {
  def registerUserAction(klazz: Class[_ <: UserAction[_]]): Unit

  /** Tells the runtime that a module component has finished loading. */
  def bundleComponentLoaded(): Unit
}
