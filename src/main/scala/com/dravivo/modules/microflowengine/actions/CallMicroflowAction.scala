/*
 * Gives a microflow call what the engine and debugger read of it: its name, its output variable,
 * and the called microflow as its only input constant. Subclasses supply name and the running of
 * the call.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}

import scala.jdk.CollectionConverters._

/** An action calling another microflow with the values of the argument expressions. */
abstract class CallMicroflowAction(component: LocalComponent,
                                   val microflowName: String,
                                   val parameterMappings: collection.Map[String, MxExpression],
                                   val outputVariableName: Option[String]) extends MicroflowAction {

  def name: String

  override def getName: String = name

  /**
   * No output variable becomes "", which the engine treats as none.
   */
  override def getOutputVariableName: String = outputVariableName.getOrElse("")

  override def getInputConstants: java.util.Map[String, AnyRef] = Map[String, AnyRef]("microflow" -> microflowName).asJava

  /**
   * Narrows MicroflowAction's Any result to a ReturnValue.
   */
  override def execute(microflow: Microflow): ReturnValue
}
