package com.dravivo.modules.microflowengine

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Runs the microflows of the model.
 */
trait MicroflowEngine {

  /** Takes the model's microflows and the Java actions of the registry anew. */
  def reload(actionRegistry: IActionRegistry): Unit

  /**
   * A run of the microflow with the qualified name in the context, its parameters set from the values given (the
   * others empty); an unknown name is a MicroflowException. With continueOnError a failing run gives an empty result.
   */
  def createMicroflow(context: IContext, microflowName: String, continueOnError: Boolean, parameters: Map[String, DravivoValue]): MicroflowImpl

  /**
   * Runs the microflow in the context with the plain parameter values (objects, lists of objects, strings, numbers,
   * ...) and gives its plain result. With inTransaction the run has a transaction of its own unless the context is in
   * one already: committed at the end, rolled back on an error.
   */
  def execute(context: IContext, microflowName: String, parameters: Map[String, AnyRef], inTransaction: Boolean): AnyRef
}
