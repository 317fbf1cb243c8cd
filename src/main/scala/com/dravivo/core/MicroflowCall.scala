package com.dravivo.core

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * A call of a microflow of the model, with the values of its parameters, run by the core's
 * microflow engine on execute.
 */
class MicroflowCall(val microflowName: String, run: (IContext, String, Map[String, AnyRef]) => AnyRef) {

  private var params = Map.empty[String, AnyRef]

  /** Sets the value of a parameter of the microflow. */
  def withParam(name: String, value: AnyRef): MicroflowCall = { params += (name -> value); this }

  def getParams: Map[String, AnyRef] = params

  /** Runs the microflow in the context and gives its result. */
  def execute[R](context: IContext): R = run(context, microflowName, params).asInstanceOf[R]
}
