package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.{ModelMicroflowAction, ModelMicroflowCallAction}
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.actions.{BackgroundMicroflowAction, MicroflowAction, MicroflowActionFactory, SubMicroflowAction}

import scala.jdk.CollectionConverters._

/**
 * The factory of the core's own microflow actions, registered by the core plug-in for the model action classes
 * of getClasses: a microflow call runs the called microflow now (SubMicroflowAction), or, where it names a task
 * queue, queues it (BackgroundMicroflowAction).
 */
class CoreMicroflowActionFactory extends MicroflowActionFactory {
  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
    modelMicroflowAction match {
      case call: ModelMicroflowCallAction =>
        val mappings = call.getParameterMappings.asScala.map { mapping =>
          // parameters may be given by their qualified name (Module.Microflow.Parameter)
          mapping.getParameter.split('.').last -> LanguageParser.parseMxExpression(component, mapping.getArgument)
        }.toMap
        val action =
          if (Option(call.getQueue).exists(_.nonEmpty)) new BackgroundMicroflowAction(component, call.getMicroflow, mappings, call.getQueue)
          else new SubMicroflowAction(component, call.getMicroflow, mappings, Option(call.getOutputVariableName).filter(_.nonEmpty))
        action.errorHandlingType = call.getErrorHandlingType
        action
      case other =>
        throw new MicroflowException(null, s"The core has no microflow action for ${other.getClass.getName}.")
    }
}

object CoreMicroflowActionFactory {
  /** The model action classes the core builds actions for. */
  def getClasses: java.util.Set[Class[_ <: ModelMicroflowAction]] =
    java.util.Collections.singleton(classOf[ModelMicroflowCallAction])
}
