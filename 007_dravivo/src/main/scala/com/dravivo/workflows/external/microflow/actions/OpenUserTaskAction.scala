/*
 * Opens the page of a user task from a microflow by reading the task variable, wrapping it as a
 * user task and queueing an open-form feedback on the client context.
 */
package com.dravivo.workflows.external.microflow.actions

import com.dravivo.basis.component.{InternalCore => ICore}
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.tasks.{UserTask => UserTaskInstance}
import com.dravivo.workflows.external.runtimeintegration.{DravivoEntityId, DravivoEntityInstance}
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

class OpenUserTaskAction(core:ICore, userTaskVariableName: String) extends com.dravivo.modules.microflowengine.actions.MicroflowAction {
  override def execute(microflow: Microflow): Unit = {
    // Pages can only be opened for a client; other contexts are ignored
    microflow.getContext match {
      case clientContext: ClientContext => handleOpenUserTask(clientContext, microflow)
      case _ =>
    }
  }

  private def handleOpenUserTask(clientContext: ClientContext, microflow: Microflow): Unit = {
    // The variable value is converted to an object, wrapped as an entity instance bound to the
    // client context, then as a UserTaskEntity and finally as a user task, which supplies pageName
    // and id.
    val userTask = UserTaskInstance(new UserTaskEntity(DravivoEntityInstance.fromDravivoObject(clientContext, MicroflowUtil.translateVariableValueToObj(microflow.getVariable(userTaskVariableName)))))

    // The page path is resolved from the core configuration and the task's page name, and it opens
    // in the content target with the task's identifier.
    clientContext.addFeedback(new OpenFormFeedback(core,
      ActionUtil.getPagePath(core.getConfiguration, userTask.pageName),
      FormTarget.CONTENT,
      DravivoEntityId.getDravivoIdentifier(userTask.id)))
  }
}
