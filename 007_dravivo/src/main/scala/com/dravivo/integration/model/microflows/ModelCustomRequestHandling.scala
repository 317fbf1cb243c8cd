/*
 * Model element for custom request handling whose only setting is a string template, tagged as the
 * Template property. The template stays null until assigned, and getTemplate returns it unchanged.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelCustomRequestHandling(val id: java.util.UUID, val container: LazyContainer)
  extends ModelRequestHandling {

  @ModelProperty(name = "Template")
  protected var template: ModelStringTemplate = _

  def getTemplate: ModelStringTemplate = template

}

object ModelCustomRequestHandling {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelCustomRequestHandling(id, container)
}
