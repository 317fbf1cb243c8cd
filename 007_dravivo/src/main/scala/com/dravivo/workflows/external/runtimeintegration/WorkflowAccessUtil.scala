/*
 * Decides whether the current context may run a named workflow. It returns false when no
 * definition exists and true for sudo. Otherwise it returns true only if an allowed role is among
 * the session's role names.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.action.Context
import com.dravivo.workflows.definition.WorkflowDefinition

import scala.jdk.CollectionConverters.SetHasAsScala

object WorkflowAccessUtil {

  def canExecute(workflowComponent: WorkflowComponent, context: Context, workflowName: String): Boolean = {
    val workflowsModule = workflowComponent.workflowsModule
    val workflowModel = workflowComponent.workflowModel

    def isAuthorized(workflowDefinition: WorkflowDefinition[_]) = {
      val allowedRoles = workflowModel.getGlobalUserRoles
        .getOrElse(workflowDefinition.currentModel.allowedUserRoles.toSet)
      // The Java role set converted to Scala acts as a membership test, so allowed {Admin} and
      // session {Admin, User} give true.
      context.isSudo || allowedRoles.exists(context.getSession.getUserRolesNames.asScala)
    }

    workflowsModule.repositories.workflowDefinitionRepository
      .getWorkflowDefinition(workflowName).exists(isAuthorized)
  }

}
