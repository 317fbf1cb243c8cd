package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.definition.activities.{CallMicroflowTaskActivityDefinition, EndActivityDefinition, StartActivityDefinition, UserTaskActivityDefinition}
import com.dravivo.workflows.instance.WorkflowInstance

/** What running an activity tells the executor to do next. */
sealed trait WorkflowActivityExecutionResult

object WorkflowActivityExecutionResult {
  /** Go on with the given activity. */
  case class Continue(nextActivity: WorkflowActivityDefinition) extends WorkflowActivityExecutionResult
  /** Wait at this activity until something (a task's outcome) resumes the workflow. */
  case object Suspend extends WorkflowActivityExecutionResult
  /** The activity failed: the workflow is aborted. */
  case class Error(message: String, exception: Option[Throwable] = None) extends WorkflowActivityExecutionResult
  /** The workflow has reached its end. */
  case object EndWorkflow extends WorkflowActivityExecutionResult
}

/** The runtime form of one activity of a workflow. */
trait WorkflowActivity {
  def execute(workflowInstance: WorkflowInstance): WorkflowActivityExecutionResult
}

/**
 * Builds the runtime activity for an activity definition. The start passes on to the next activity, the end ends
 * the workflow, and a task waits for its outcome.
 */
trait WorkflowActivityFactory {
  def create(definition: WorkflowActivityDefinition): WorkflowActivity = definition match {
    case start: StartActivityDefinition => _ =>
      start.next.fold[WorkflowActivityExecutionResult](
        WorkflowActivityExecutionResult.Error(s"The flow ends after activity '${start.name}' without an end activity."))(
        WorkflowActivityExecutionResult.Continue)
    case _: EndActivityDefinition => _ => WorkflowActivityExecutionResult.EndWorkflow
    case _: UserTaskActivityDefinition | _: CallMicroflowTaskActivityDefinition => _ => WorkflowActivityExecutionResult.Suspend
    case other => _ => WorkflowActivityExecutionResult.Error(s"Activity '${other.name}' is of a kind the engine cannot run.")
  }
}
