/*
 * Turns a model value-mapping element and the path where it sits into an immutable ValueElement
 * for the importer. The model's getters are read once into plain fields.
 */
package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.mappings.ModelValueMappingElement
import com.dravivo.util.paths.Paths

object ValueElement {
  def apply(valueMappingElement: ModelValueMappingElement, elementPath: Path): ValueElement = {
    // Any minOccurs other than 0 makes the value required: 1 gives true, 0 gives false.
    val mustOccur = valueMappingElement.getMinOccurs != 0
    val attributeName = Paths.getAttributeName(valueMappingElement.getAttribute)
    val converter = valueMappingElement.getConverter
    val isKey = valueMappingElement.getIsKey
    val isContent = valueMappingElement.getIsContent
    // Only the well-known parameter path marks the element as a parameter. The mapping element's
    // own flags play no part here.
    val isParameter = elementPath == KnownPaths.`(parameter)`

    // The converter read from the model is stored as microflowName.
    ValueElement(elementPath, mustOccur, attributeName, isKey, isContent, isParameter, converter)
  }
}

case class ValueElement(path: Path,
                        mustOccur: Boolean,
                        connectedTo: String,
                        isKey: Boolean,
                        isContent: Boolean,
                        isParameter: Boolean,
                        microflowName: String
                       ) extends Element
