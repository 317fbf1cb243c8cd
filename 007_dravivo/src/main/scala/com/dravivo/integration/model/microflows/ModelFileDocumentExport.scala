/*
 * Output method that holds the name of a target document variable. Because it extends
 * ModelOutputMethod, it can fill ModelExportXmlAction's outputMethod. The name is null until
 * assigned.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelFileDocumentExport(val id: java.util.UUID, val container: LazyContainer) extends ModelOutputMethod {
  @ModelProperty(name = "TargetDocumentVariableName")
  protected var targetDocumentVariableName: String = _

  def getTargetDocumentVariableName: String = targetDocumentVariableName
}

object ModelFileDocumentExport {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelFileDocumentExport(id, container)
}
