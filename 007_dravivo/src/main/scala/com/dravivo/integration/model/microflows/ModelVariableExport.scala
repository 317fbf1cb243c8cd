/*
 * Output method that names a variable to receive output. The name is kept in the stored
 * OutputVariableName property, read through its getter, and is null until assigned.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

object ModelVariableExport {
  def apply(id: UUID, container: LazyContainer): ModelVariableExport = new ModelVariableExport(id, container)
}
class ModelVariableExport(val id: UUID, val container: LazyContainer) extends ModelOutputMethod {
  @ModelProperty(name = "OutputVariableName")
  protected var outputVariableName: String = _

  def getOutputVariableName: String = outputVariableName
}
