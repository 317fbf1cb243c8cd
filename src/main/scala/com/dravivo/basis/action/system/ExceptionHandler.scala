package com.dravivo.basis.action.system

import java.util.concurrent.{CancellationException, ExecutionException}

import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.component.InternalCore
import com.dravivo.core.actionmanagement.CoreAction

/**
 * Looks after the futures the action manager keeps of actions that are not user actions: the
 * finished ones are removed, and the exception a failed one ended with is logged.
 */
class ExceptionHandler(actionManager: ActionManager, core: InternalCore)
  extends CoreAction[AnyRef](core.createSystemContext()) {

  private val logger = core.getLogger("ActionManager")

  setActionName("ExceptionHandler")

  override def execute(): AnyRef = {
    val finished = (0 until actionManager.getFuturesSize).map(actionManager.getFuture).filter(_.isDone)
    finished.foreach { future =>
      try future.get()
      catch {
        case _: CancellationException =>
        case e: ExecutionException => logger.error("A background action failed.", e.getCause)
        case e: InterruptedException => Thread.currentThread().interrupt(); throw e
      }
      actionManager.removeFuture(future)
    }
    null
  }
}
