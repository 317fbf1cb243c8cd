/*
 * Declares the per-action state and run hook that InternalCoreAction delegates every accessor to:
 * context, event objects, meta info, name, exception, state and the concurrency flag. call runs
 * the given action and returns its result; createClone supplies the handler that
 * InternalCoreAction.clone assigns to its copy.
 */
package com.dravivo.core.actionmanagement.internal

import java.util

import com.dravivo.core.actionmanagement.ActionState
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject

trait CoreActionHandler {
  def setContext(context: IContext): Unit

  def getContext: IContext

  def call[R](action: InternalCoreAction[R]): R

  def getEventObjects: util.List[IDravivoObject]

  def setEventObjects(eventObjects: util.List[IDravivoObject]): Unit

  def getMetaInfo: JSONObject

  def setMetaInfo(metaInfo: JSONObject): Unit

  def getActionName: String

  def setActionName(actionName: String): Unit

  def getException: Exception

  def setException(exception: Exception): Unit

  def getState: ActionState

  def setState(state: ActionState): Unit

  def setAllowsConcurrentExecution(enabled: Boolean):Unit

  def createClone(): CoreActionHandler

  def getClonedContext(currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): IContext
}
