package com.dravivo.modelstorage

import org.json.JSONObject

/**
 * How the model store loader reads an element of one model type (e.g. "DomainModels$Entity") from the model data
 * file: the element's class and the function that builds it from its JSON object (nested elements are read through
 * the reader).
 */
final case class ClassInfo(elementClass: Class[_ <: ModelElement], read: (JSONObject, ModelReader) => ModelElement)

object ClassInfo {
  /**
   * A model class read by its fields marked @ModelProperty: built with its id and container (constructor
   * (UUID, ModelElement) or (UUID, LazyContainer), else a constructor without parameters), then each marked field
   * set from the JSON key its annotation names.
   */
  def annotated(elementClass: Class[_ <: ModelElement]): ClassInfo =
    ClassInfo(elementClass, (json, reader) => reader.readAnnotated(elementClass, json))
}
