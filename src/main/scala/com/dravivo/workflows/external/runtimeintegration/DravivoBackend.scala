/*
 * Connects the engine's Backend and object reads to the runtime. DravivoBackend runs a workflow by
 * looking up the named user action and calling it at once, in the runtime context behind the
 * caller's context. DravivoWorkflowStorageRepository reads objects by id through the core and
 * wraps them as engine entity instances.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.{Backend, EntityId, EntityInstance, ExecutionContext, WorkflowStorageRepository}
import com.dravivo.workflows.instance.Workflow

/**
 * Runs workflows through the user action WorkflowUserActions registers (ExecuteWorkflow), in the caller's context
 * and at once: the runtime has no task queue for them here.
 */
class DravivoBackend(actionRegistry: IActionRegistry) extends Backend {
  /**
   * Triggering a Workflow and triggering by id take the same path, and only the workflow's id is
   * passed on.
   */
  override def triggerWorkflow(context: ExecutionContext, workflow: Workflow): Unit = triggerWorkflowById(context, workflow.id)

  override def triggerWorkflowById(context: ExecutionContext, workflowId: EntityId): Unit = {
    // The action is looked up on each call; if it is not registered, this throws and nothing runs.
    val action = actionRegistry.getNamedUserAction(WorkflowUserActions.ExecuteWorkflow)
      .getOrElse(throw new DravivoRuntimeException(s"The action '${WorkflowUserActions.ExecuteWorkflow}' is not registered."))
    // Passes the runtime identifier and Boolean.TRUE, in that order. The context must come from
    // DravivoWorkflowContext, or runtimeContext throws.
    action(DravivoWorkflowContext.runtimeContext(context),
      Array[AnyRef](DravivoEntityId.getDravivoIdentifier(workflowId), java.lang.Boolean.TRUE))
  }
}

/** Reads stored objects through the core. */
class DravivoWorkflowStorageRepository(core: InternalCore) extends WorkflowStorageRepository {
  override def retrieveById(context: ExecutionContext, id: EntityId): Option[EntityInstance] = {
    val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
    // A null from the core becomes None, so an unknown id gives None rather than throwing.
    Option(core.retrieveId(runtimeContext, DravivoEntityId.getDravivoIdentifier(id)))
      .map(DravivoEntityInstance.fromDravivoObject(runtimeContext, _))
  }
}
