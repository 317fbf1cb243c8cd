/*
 * Holds the bookkeeping of one action (name, event objects, meta info, state, last exception) and
 * wraps each run of its execute with setup and teardown. call puts the action on the context's
 * action stack, lists the context with the action manager and enters the Context's thread when the
 * context is one; the finally block undoes all of these. Actions that forbid concurrent runs are
 * guarded by a name set that every instance shares through the companion object.
 */
package com.dravivo.basis.actionmanagement

import java.lang.ref.WeakReference
import java.util
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.action.Context
import com.dravivo.core.actionmanagement.ActionState
import com.dravivo.core.actionmanagement.internal.{CoreActionHandler, InternalCoreAction}
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject

/**
 * Keeps the state of one action and runs it: while it runs, the action is on its context's action
 * stack and the context is among the action manager's current executions.
 */
class CoreActionHandlerImpl(actionManager: ActionManager, logManager: ILogManager, private var context: IContext)
  extends CoreActionHandler {

  private var eventObjects: util.List[IDravivoObject] = new util.ArrayList[IDravivoObject]()
  private var metaInfo: JSONObject = _
  private var actionName: String = _
  private var exception: Exception = _
  private var state: ActionState = ActionState.NONE
  private var allowsConcurrentExecution = true

  override def setContext(context: IContext): Unit = this.context = context

  override def getContext: IContext = context

  override def call[R](action: InternalCoreAction[R]): R = {
    // Without a set name the class name is used, so the concurrency guard and the default meta
    // info still have a key.
    if (actionName == null) actionName = action.getClass.getName
    // Captured once, so the finally block removes the same name that was added even if
    // setActionName runs during execute.
    val name = actionName
    // add fails while another run holds this name. That run is left alone, the action is told, and
    // the caller gets null.
    if (!allowsConcurrentExecution && !CoreActionHandlerImpl.running.add(name)) {
      action.handleConcurrentExecution()
      return null.asInstanceOf[R]
    }
    val reference = new WeakReference[IContext](context)
    context.getActionStack.addLast(action)
    actionManager.addExecutionContext(reference)
    val thread = context match {
      case c: Context => Some(c.enterThread())
      case _ => None
    }
    state = ActionState.RUNNING
    try {
      val result = action.execute()
      // An action that set its own state to ERROR during execute is failed with the exception
      // stored for it.
      if (state == ActionState.ERROR) throw exception
      state = ActionState.FINISHED
      result
    } catch {
      case e: Exception =>
        exception = e
        state = ActionState.ERROR
        throw e
    } finally {
      // Teardown runs in the reverse order of setup; leaveThread gets back the value that
      // enterThread returned.
      thread.foreach(previous => context.asInstanceOf[Context].leaveThread(previous))
      actionManager.removeExecutionContext(reference)
      context.getActionStack.removeLastOccurrence(action)
      if (!allowsConcurrentExecution) CoreActionHandlerImpl.running.remove(name)
    }
  }

  override def getEventObjects: util.List[IDravivoObject] = eventObjects

  override def setEventObjects(eventObjects: util.List[IDravivoObject]): Unit = this.eventObjects = eventObjects

  override def getMetaInfo: JSONObject =
    if (metaInfo != null) metaInfo
    else new JSONObject().put("type", "CoreAction").put("name", String.valueOf(actionName))

  override def setMetaInfo(metaInfo: JSONObject): Unit = this.metaInfo = metaInfo

  override def getActionName: String = actionName

  override def setActionName(actionName: String): Unit = this.actionName = actionName

  override def getException: Exception = exception

  override def setException(exception: Exception): Unit = this.exception = exception

  override def getState: ActionState = state

  override def setState(state: ActionState): Unit = this.state = state

  override def setAllowsConcurrentExecution(enabled: Boolean): Unit = allowsConcurrentExecution = enabled

  /**
   * The copy gets its own event list and a JSON copy made through its text, but it starts with
   * state NONE and no exception.
   */
  override def createClone(): CoreActionHandler = {
    val clone = new CoreActionHandlerImpl(actionManager, logManager, context)
    clone.eventObjects = new util.ArrayList[IDravivoObject](eventObjects)
    clone.metaInfo = if (metaInfo == null) null else new JSONObject(metaInfo.toString)
    clone.actionName = actionName
    clone.allowsConcurrentExecution = allowsConcurrentExecution
    clone
  }

  /** A new context of the same session and rights for an asynchronous run (no transaction of its own yet). */
  override def getClonedContext(currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): IContext =
    // The identifier and constraint arguments are not used. A sudo Context stays sudo in the
    // clone, and any other context is returned as is.
    context match {
      case c: Context => if (c.isSudo()) c.createClone().createSudoClone() else c.createClone()
      case other => other
    }
}

object CoreActionHandlerImpl {
  /** Names of the running actions that do not allow a concurrent run. */
  private val running = ConcurrentHashMap.newKeySet[String]()
}
