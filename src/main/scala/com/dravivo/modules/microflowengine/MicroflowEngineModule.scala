package com.dravivo.modules.microflowengine

import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/** The microflow engine as the debugger sees it: the structures of the model's microflows. */
trait MicroflowEngineModule extends MicroflowEngine {

  /** The structure of the microflow with the qualified name; null when the model has none. */
  def getMicroflowStructure(microflowName: String): MicroflowStructure

  def createMicroflow(context: IContext, microflowName: String, continueOnError: Boolean,
                      parameters: java.util.Map[String, DravivoValue]): MicroflowImpl =
    createMicroflow(context, microflowName, continueOnError, parameters.asScala.toMap)
}
