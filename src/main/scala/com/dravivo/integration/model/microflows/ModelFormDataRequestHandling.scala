package com.dravivo.integration.model.microflows

import java.util
import java.util.{Collections, UUID}

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/** A request body of form data (multipart): its parts, each a key with a value expression and its own headers. */
class ModelFormDataRequestHandling(id: UUID, container: ModelElement) extends ModelRequestHandling {
  @ModelProperty(name = "Parts", elementType = classOf[ModelFormDataPart]) protected var parts: util.List[ModelFormDataPart] = new util.ArrayList[ModelFormDataPart]

  def getParts: util.List[ModelFormDataPart] = Collections.unmodifiableList(parts)
}

/** A part of form data: the key, the value (a microflow expression: a primitive, or a file document's contents) and its headers. */
class ModelFormDataPart(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Key") protected var key: String = _
  @ModelProperty(name = "Value") protected var value: String = _
  @ModelProperty(name = "HttpHeaderEntries", elementType = classOf[ModelHttpHeaderEntry]) protected var headerEntries: util.List[ModelHttpHeaderEntry] = new util.ArrayList[ModelHttpHeaderEntry]

  def getKey: String = key

  def getValue: String = value

  def getHeaderEntries: util.List[ModelHttpHeaderEntry] = Collections.unmodifiableList(headerEntries)
}
