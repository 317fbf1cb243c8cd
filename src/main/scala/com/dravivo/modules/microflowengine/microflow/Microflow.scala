package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.DravivoValue

/**
 * A run of a microflow: the context it runs in and the scope of its variables. The engine's only form of it is
 * microflow.impl.MicroflowImpl.
 */
trait Microflow {
  def getName: String

  def getContext: Context

  def getScope: Scope

  /** The value of a variable of the scope; an unknown name is a MicroflowException. */
  def getVariable(name: String): DravivoValue

  /** The variables of the scope with their plain values (objects, lists of objects, strings, numbers, ...). */
  def getScopeVariables: java.util.Map[String, Object]
}

/** What an action gives back to the engine running it. */
sealed trait ReturnValue

/** The action ran; its value goes to the action's output variable, if it has one. */
final case class Result(value: DravivoValue) extends ReturnValue

object Result {
  val empty: ReturnValue = Result(DravivoValue.empty)
}

/** The action failed and what it changed was rolled back. */
case object Error_Rollbacked extends ReturnValue

/** The action failed and what it changed was kept. */
case object Error_NotRollbacked extends ReturnValue
