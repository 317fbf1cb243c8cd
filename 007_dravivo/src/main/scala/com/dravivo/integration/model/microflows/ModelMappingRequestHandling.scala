/*
 * Holds the stored settings of a request-handling variant built on a mapping: the mapping
 * reference, the name of the variable passed to that mapping, and a content type. Each field is
 * bound to a stored property name by @ModelProperty and stays null until assigned; the getters
 * return the fields as they stand.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

object ModelMappingRequestHandling {
  def apply(id: UUID, container: LazyContainer): ModelMappingRequestHandling = new ModelMappingRequestHandling(id, container)
}

class ModelMappingRequestHandling(val id: UUID, val container: LazyContainer) extends ModelRequestHandling {
    @ModelProperty(name = "MappingId")
  protected var mapping: String = _

  @ModelProperty(name = "MappingVariableName")
  protected var mappingArgumentVariableName: String = _

  @ModelProperty(name = "ContentTypeRuntime")
  protected var contentType: ModelContentType = _

  def getMapping: String = mapping
  def getMappingArgumentVariableName: String = mappingArgumentVariableName
  def getContentType: ModelContentType = contentType
}
