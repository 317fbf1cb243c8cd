/*
 * Advanced web-service parameter mapping that holds a mapping reference and the name of the
 * variable passed to it. Each is a stored string property read through a getter.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

object ModelWebServiceOperationAdvancedParameterMapping {
  def apply(id: UUID, container: LazyContainer): ModelWebServiceOperationAdvancedParameterMapping = new ModelWebServiceOperationAdvancedParameterMapping(id, container)
}
class ModelWebServiceOperationAdvancedParameterMapping(val id: UUID, val container: LazyContainer) extends ModelWebServiceOperationParameterMapping {
  /**
   * Stored under the name Mapping, whereas the mapping request-handling variant stores its mapping
   * field under MappingId.
   */
  @ModelProperty(name = "Mapping")
  protected var mapping: String = _

  @ModelProperty(name = "MappingVariableName")
  protected var mappingArgumentVariableName: String = _

  def getMapping: String = mapping
  def getMappingArgumentVariableName: String = mappingArgumentVariableName
}
