/*
 * Microflow action for exporting XML, with three settings: a mapping-based result handling, an
 * output method and a validation flag. Each setting is a protected field tagged with a property
 * name and read through a plain getter.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelExportXmlAction(val id: java.util.UUID, val container: LazyContainer) extends ModelMicroflowAction {
  @ModelProperty(name = "ResultHandling")
  protected var resultHandling: ModelMappingRequestHandling = _
  @ModelProperty(name = "OutputMethod")
  protected var outputMethod: ModelOutputMethod = _
  /**
   * Scala's `_` makes this false, so validation counts as not required until it is set.
   */
  @ModelProperty(name = "IsValidationRequired")
  protected var isValidationRequired: Boolean = _

  def getResultHandling: ModelMappingRequestHandling = resultHandling

  def getOutputMethod: ModelOutputMethod = outputMethod

  def getIsValidationRequired: Boolean = isValidationRequired
}

object ModelExportXmlAction {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelExportXmlAction(id, container)
}
