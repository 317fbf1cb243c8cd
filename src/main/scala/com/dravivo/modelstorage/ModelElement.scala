package com.dravivo.modelstorage

import java.util.UUID

/** An element of the project model (a module, a document, an entity, an attribute, ...), held by the element containing it. */
trait ModelElement {
  /** The element holding this one (the project has none: null; nor have elements that keep their container themselves). */
  def getContainer: ModelElement = null
}

/**
 * A model element whose container is given when it is built (elements read by their model properties), or set when
 * the element holding it is built.
 */
abstract class ModelElementImpl(id: UUID, initialContainer: ModelElement) extends ModelElement {
  def this() = this(null, null)

  private var container: ModelElement = initialContainer

  override def getContainer: ModelElement = container

  /** Sets this element's container; called once by the element holding it. */
  private[dravivo] def setContainer(container: ModelElement): Unit = this.container = container

  /** Makes this element the container of the given ones and returns them. */
  protected def adopt[E <: ModelElementImpl](elements: List[E]): List[E] = {
    elements.foreach(_.setContainer(this))
    elements
  }
}
