/*
 * Models a microflow step that calls the app service action named by a String. It passes arguments
 * through a list of parameter mappings and can store the result in a named variable.
 */
package com.dravivo.integration.model.microflows

import java.util
import java.util.{Collections, UUID}

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelAppServiceCallAction(id: UUID, container: ModelElement) extends ModelMicroflowAction(id, container) {
  @ModelProperty(name = "AppServiceAction") protected var appServiceAction: String = _
  /**
   * Unlike the other fields it starts as an empty ArrayList, not null, so the getter has a list to
   * wrap when no mappings are stored.
   */
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelAppServiceCallParameterMapping]) protected var parameterMappings: util.List[ModelAppServiceCallParameterMapping] = new util.ArrayList[ModelAppServiceCallParameterMapping]
  @ModelProperty(name = "UseReturnVariable") protected var useVariable: Boolean = _
  @ModelProperty(name = "ResultVariableName") protected var outputVariableName: String = _

  def getAppServiceAction: String =
    appServiceAction

  def getParameterMappings: util.List[ModelAppServiceCallParameterMapping] =
    // Callers get a read-only view: they cannot add or remove mappings, but changes to the backing
    // list still show through.
    Collections.unmodifiableList(parameterMappings)

  def getUseVariable: Boolean =
    useVariable

  def getOutputVariableName: String =
    outputVariableName
}
