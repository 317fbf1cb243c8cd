/*
 * Model element for binary request handling that carries one expression string. The string stays
 * null until assigned and is read through getExpression.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelBinaryRequestHandling(val id: java.util.UUID, val container: LazyContainer)
  extends ModelRequestHandling {
  @ModelProperty(name = "Expression")
  protected var expression: String = _

  def getExpression: String = expression

}

object ModelBinaryRequestHandling {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelBinaryRequestHandling(id, container)
}
