package com.dravivo.integration.model.importmappings

import java.util
import java.util.Collections

import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelProperty

/**
 * An import mapping: how a document (JSON or XML) becomes objects, from its root elements down. The
 * parameter data type is that of the object the caller hands in ("" for none; e.g. "Object:Module.Entity").
 */
class ModelImportMapping extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "ParameterDataType") protected var parameterDataType: String = ""
  @ModelProperty(name = "RootMappingElements", elementType = classOf[ModelObjectMappingElement]) protected var rootMappingElements: util.List[ModelObjectMappingElement] = new util.ArrayList[ModelObjectMappingElement]

  override def getName: String = name

  def getParameterDataType: String = parameterDataType

  def getRootMappingElements: util.List[ModelObjectMappingElement] = Collections.unmodifiableList(rootMappingElements)
}
