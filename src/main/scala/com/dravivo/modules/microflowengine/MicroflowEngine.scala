package com.dravivo.modules.microflowengine

import com.dravivo.basis.actionmanagement.IActionRegistry

/**
 * Runs the microflows of the model.
 */
trait MicroflowEngine {

  /** Takes the model's microflows and the Java actions of the registry anew. */
  def reload(actionRegistry: IActionRegistry): Unit
}
