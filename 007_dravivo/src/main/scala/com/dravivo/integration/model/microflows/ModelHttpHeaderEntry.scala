/*
 * One key and value pair, the element type of ModelHttpConfiguration's header list. Both strings
 * are null until assigned and are returned unchanged by getKey and getValue.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelHttpHeaderEntry(val id: java.util.UUID, val container: LazyContainer) extends ModelElement {
  @ModelProperty(name = "Key")
  protected var key: String = _
  @ModelProperty(name = "Value")
  protected var value: String = _

  def getKey: String = key

  def getValue: String = value

}

object ModelHttpHeaderEntry {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelHttpHeaderEntry(id, container)
}
