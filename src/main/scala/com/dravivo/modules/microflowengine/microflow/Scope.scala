package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.DravivoValue

import scala.collection.mutable

/** The variables of a run of a microflow: its parameters and the output variables of its actions. */
class Scope {

  private val variables = mutable.LinkedHashMap[String, DravivoValue]()

  def getVariables: Map[String, DravivoValue] = synchronized(variables.toMap)

  def getVariable(name: String): Option[DravivoValue] = synchronized(variables.get(name))

  def setVariable(name: String, value: DravivoValue): Unit = synchronized(variables.put(name, value))
}
