/*
 * Outcomes of a workflow execution: continue, stop, or an error with a message and optional cause.
 */
package com.dravivo.workflows.engine

sealed trait WorkflowExecutionResult
object WorkflowExecutionResult {
  case object Continue extends WorkflowExecutionResult
  case object Stop extends WorkflowExecutionResult
  case class Error(message: String, option: Option[Throwable] = None) extends WorkflowExecutionResult
}
