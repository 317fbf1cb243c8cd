package com.dravivo.integration.model.exportmappings

import java.util
import java.util.Collections

import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelProperty

/**
 * An export mapping: how objects become a document (JSON or XML), from its root elements down; the
 * null value option says whether an empty value is left out or sent as nil.
 */
class ModelExportMapping extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "ParameterDataType") protected var parameterDataType: String = ""
  @ModelProperty(name = "NullValueOption") protected var nullValueOption: ModelNullValueOption = ModelNullValueOption.LEAVEOUTELEMENT
  @ModelProperty(name = "RootMappingElements", elementType = classOf[ModelObjectMappingElement]) protected var rootMappingElements: util.List[ModelObjectMappingElement] = new util.ArrayList[ModelObjectMappingElement]

  override def getName: String = name

  def getParameterDataType: String = parameterDataType

  def getNullValueOption: ModelNullValueOption = nullValueOption

  def getRootMappingElements: util.List[ModelObjectMappingElement] = Collections.unmodifiableList(rootMappingElements)
}
