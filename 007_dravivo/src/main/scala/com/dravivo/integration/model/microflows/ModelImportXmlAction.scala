/*
 * Microflow action for importing XML. It names the variable holding the XML document, holds a
 * result handling and a validation flag, and reads each through a plain getter.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelImportXmlAction(val id: java.util.UUID, val container: LazyContainer) extends ModelMicroflowAction {
  @ModelProperty(name = "XmlDocumentVariableName")
  protected var xmlDocumentVariableName: String = _
  @ModelProperty(name = "ResultHandling")
  protected var resultHandling: ModelResultHandling = _
  /**
   * Defaults to false through `_`, so validation is off until it is set.
   */
  @ModelProperty(name = "IsValidationRequired")
  protected var isValidationRequired: Boolean = _

  def getXmlDocumentVariableName: String = xmlDocumentVariableName

  def getResultHandling: ModelResultHandling = resultHandling

  def getIsValidationRequired: Boolean = isValidationRequired
}

object ModelImportXmlAction {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelImportXmlAction(id, container)
}
