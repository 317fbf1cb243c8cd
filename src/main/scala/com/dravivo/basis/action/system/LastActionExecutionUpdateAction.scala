package com.dravivo.basis.action.system

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.core.actionmanagement.CoreAction

/** Stores now as the LastActionExecution of the System.Session objects of the user sessions in which actions run. */
class LastActionExecutionUpdateAction(core: InternalCore, runtime: MxRuntime)
  extends CoreAction[AnyRef](core.createSystemContext()) {

  setActionName("LastActionExecutionUpdateAction")

  override def execute(): AnyRef = {
    ActiveSessions.stampSessionObjects(core, core.createSystemContext(), ActiveSessions.userSessionsWithExecutions(runtime), "LastActionExecution")
    null
  }
}
