package com.dravivo.basis.component

/** The running runtime, as its services see it. Implemented by the runtime. */
trait MxRuntime {
  /** The main component, which holds the runtime's managers. */
  def getMainComponent: LocalComponent
}
