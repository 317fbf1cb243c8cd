package com.dravivo.systemwideinterfaces.core

/**
 * An action running in a context, returning R. Its meta info describes it for logs.
 */
trait ICoreAction[R] {

  def getMetaInfo(): AnyRef
}
