package com.dravivo.systemwideinterfaces.core

/**
 * An action running in a context, returning R. Its meta info describes it for logs.
 */
trait ICoreAction[R] {

  def getMetaInfo(): AnyRef

  def getContext(): IContext

  def setContext(context: IContext): Unit

  /** Runs the action in its own context and returns its result. */
  def call(): R

  /** The objects the action works on (the objects its event actions get). */
  def getEventObjects(): java.util.List[IDravivoObject]

  def getActionName(): String
}
