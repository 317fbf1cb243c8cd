/*
 * A shared WorkflowActivityFactory singleton that adds no members of its own.
 */
package com.dravivo.workflows.engine.activities

object DefaultWorkflowActivityFactory extends WorkflowActivityFactory
