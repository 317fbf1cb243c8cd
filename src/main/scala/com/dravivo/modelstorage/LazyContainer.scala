package com.dravivo.modelstorage

/**
 * The container of a model element, looked up when first asked for: the model reader builds an element while the
 * element holding it is still being read.
 */
class LazyContainer(resolve: () => ModelElement) {
  lazy val get: ModelElement = resolve()

  /** The container's text; resolves the container. */
  def toStringWithConsume: String = String.valueOf(get)
}
