/*
 * Model element for what happens to a call's result: an import mapping call, whether to bind the
 * result to a variable, and that variable's name and data type as strings. Both the REST and the
 * web-service call actions refer to it.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty, LazyContainer}

object ModelResultHandling {
  def apply(id: UUID, container: LazyContainer): ModelResultHandling = new ModelResultHandling(id, container)
}
class ModelResultHandling(val id: UUID, val container: LazyContainer) extends ModelElement {
  @ModelProperty(name = "ImportMappingCall")
  protected var importMappingCall: ModelImportMappingCall = _

  /**
   * The stored property name is Bind, while the field and getter use different names. It reads
   * false until assigned.
   */
  @ModelProperty(name = "Bind")
  protected var storeInVariable: Boolean = _

  @ModelProperty(name = "ResultVariableName")
  protected var outputVariableName: String = _

  @ModelProperty(name = "VariableDataType")
  protected var variableType: String = _

  def getImportMappingCall: ModelImportMappingCall = importMappingCall
  def getStoreInVariable = storeInVariable
  def getOutputVariableName: String = outputVariableName
  def getVariableType: String = variableType
}
