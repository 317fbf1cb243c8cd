/*
 * Wraps a runtime context in a private case class, so runtimeContext accepts only contexts made by
 * fromRuntimeContext.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.{ExecutionContext, WorkflowContext}

/** The engine's context for a context of the runtime, and back. */
object DravivoWorkflowContext {
  /**
   * Being private, it cannot be built outside this object.
   */
  private case class RuntimeWorkflowContext(context: IContext) extends WorkflowContext

  def fromRuntimeContext(context: IContext): WorkflowContext = RuntimeWorkflowContext(context)

  def runtimeContext(executionContext: ExecutionContext): IContext = executionContext match {
    case RuntimeWorkflowContext(context) => context
    // Any other ExecutionContext throws IllegalArgumentException.
    case other => throw new IllegalArgumentException(s"Unsupported workflow context: '$other'.")
  }
}
