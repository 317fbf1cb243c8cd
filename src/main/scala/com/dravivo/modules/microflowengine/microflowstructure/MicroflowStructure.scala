package com.dravivo.modules.microflowengine.microflowstructure

import java.util.UUID

import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject

/**
 * A microflow of the model as the engine runs it: its parameters (name -> data type) and its objects in the order
 * they run. The debugger marks the structures that hold a breakpoint, so that only their runs are watched.
 */
class MicroflowStructure(val name: String,
                         modelMicroflowId: UUID,
                         val parameters: Seq[(String, String)],
                         microflowObjects: java.util.List[MicroflowObject]) {

  @volatile private var hasBreakpoint = false

  def getModelMicroflowId: UUID = modelMicroflowId

  def getMicroflowObjects: java.util.List[MicroflowObject] = microflowObjects

  def getHasBreakpoint: Boolean = hasBreakpoint

  def setHasBreakpoint(hasBreakpoint: Boolean): Unit = this.hasBreakpoint = hasBreakpoint
}
