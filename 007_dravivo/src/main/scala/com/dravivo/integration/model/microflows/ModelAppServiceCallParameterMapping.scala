/*
 * Pairs one parameter name with the argument given for it in an app service call. Both start null
 * and are only read here.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelAppServiceCallParameterMapping(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Parameter") protected var parameter: String = _
  @ModelProperty(name = "Argument") protected var argument: String = _

  def getParameter: String =
    parameter

  def getArgument: String =
    argument
}
