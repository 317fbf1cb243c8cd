/*
 * Hides the platform IContext behind an opaque WorkflowContext. fromRuntimeContext wraps the
 * context and runtimeContext unwraps it, throwing IllegalArgumentException for any WorkflowContext
 * it did not create.
 */
package com.dravivo.workflows.persistence

import com.dravivo.systemwideinterfaces.core.IContext

trait WorkflowContext {
}

object WorkflowContext {
  private case class DravivoWorkflowContext(context: IContext) extends WorkflowContext

  def runtimeContext(workflowContext: WorkflowContext): IContext = workflowContext match {
    case DravivoWorkflowContext(context) => context
    case _ => throw new IllegalArgumentException(s"Unsupported workflowcontext: ${workflowContext}")
  }

  def fromRuntimeContext(context: IContext): WorkflowContext = DravivoWorkflowContext(context)
}
