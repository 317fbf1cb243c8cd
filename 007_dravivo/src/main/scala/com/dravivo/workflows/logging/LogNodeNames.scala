package com.dravivo.workflows.logging

/**
 * Renaming Workflows changes the node that every module log line uses.
 */
object LogNodeNames {
  // A single node name for all logging belonging to this module
  val Workflows = "Workflow Engine"
}
