/*
 * Request-handling variant made of a list of simple parameter mappings and a null-value option.
 */
package com.dravivo.integration.model.microflows

import java.util
import java.util.UUID

import com.dravivo.modelstorage.{ModelProperty, LazyContainer}

object ModelSimpleRequestHandling {
  def apply(id: UUID, container: LazyContainer): ModelSimpleRequestHandling = new ModelSimpleRequestHandling(id, container)
}
class ModelSimpleRequestHandling(val id: UUID, val container: LazyContainer) extends ModelRequestHandling {
  /**
   * Unlike the other fields, this one starts as an empty ArrayList rather than null. elementType
   * names the element class, since the generic list type does not carry it.
   */
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationSimpleParameterMapping])
  protected var parameterMappings: util.List[ModelWebServiceOperationSimpleParameterMapping] = new util.ArrayList

  @ModelProperty(name = "NullValueOption")
  protected var nullValueOption: ModelNullValueOption = _

  /**
   * Returns a read-only view, so callers cannot add or remove mappings, but later changes to the
   * backing list still show through.
   */
  def getParameterMappings: util.List[ModelWebServiceOperationSimpleParameterMapping] = util.Collections.unmodifiableList(parameterMappings)
  def getNullValueOption: ModelNullValueOption = nullValueOption
}
