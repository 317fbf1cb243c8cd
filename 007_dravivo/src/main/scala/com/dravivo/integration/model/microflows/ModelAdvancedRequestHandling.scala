/*
 * Holds the advanced request-handling settings of a model element, identified by a UUID inside a
 * LazyContainer. The settings are a list of parameter mappings, which starts empty, and a
 * null-value option, which starts as null.
 */
package com.dravivo.integration.model.microflows

import java.util

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelAdvancedRequestHandling(val id: java.util.UUID, val container: LazyContainer)
  extends ModelRequestHandling {
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationAdvancedParameterMapping])
  protected var parameterMappings: util.List[ModelWebServiceOperationAdvancedParameterMapping] =
    new util.ArrayList[ModelWebServiceOperationAdvancedParameterMapping]()
  @ModelProperty(name = "NullValueOption")
  protected var nullValueOption: ModelNullValueOption = _

  /**
   * Returns an unmodifiable view, not a copy. Callers see later changes to the backing list, and
   * adding or removing through the view throws UnsupportedOperationException.
   */
  def getParameterMappings: util.List[ModelWebServiceOperationAdvancedParameterMapping] =
    util.Collections.unmodifiableList(this.parameterMappings)

  def getNullValueOption: ModelNullValueOption = nullValueOption

}

object ModelAdvancedRequestHandling {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelAdvancedRequestHandling(id, container)
}
