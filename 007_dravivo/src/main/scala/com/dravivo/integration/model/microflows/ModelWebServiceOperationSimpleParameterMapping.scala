/*
 * Adds a ParameterPath property to the shared mapping fields and takes id and container as
 * constructor vals; apply only forwards both.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelProperty

object ModelWebServiceOperationSimpleParameterMapping {
  def apply(id: UUID, container: LazyContainer) =
    new ModelWebServiceOperationSimpleParameterMapping(id, container)
}

class ModelWebServiceOperationSimpleParameterMapping(
  val id: UUID,
  val container: LazyContainer
) extends ModelWebServiceOperationParameterMapping {
  @ModelProperty(name = "ParameterPath")
  protected var parameterPath: String = _

  /**
   * Returns null until parameterPath is assigned.
   */
  def getParameterPath: String = parameterPath
}
