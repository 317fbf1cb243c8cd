package com.dravivo.modelstorage

/** An element of the project model (a module, a document, an entity, an attribute, ...), held by the element containing it. */
trait ModelElement {
  /** The element holding this one (the project has none: null). */
  def getContainer: ModelElement
}

/** A model element whose container is set when the element holding it is built. */
abstract class ModelElementImpl extends ModelElement {
  private var container: ModelElement = _

  override def getContainer: ModelElement = container

  /** Sets this element's container; called once by the element holding it. */
  private[dravivo] def setContainer(container: ModelElement): Unit = this.container = container

  /** Makes this element the container of the given ones and returns them. */
  protected def adopt[E <: ModelElementImpl](elements: List[E]): List[E] = {
    elements.foreach(_.setContainer(this))
    elements
  }
}
