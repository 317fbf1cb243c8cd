/*
 * Abstract workflow activity that owns a list of task outcomes stored as the Outcomes property.
 */
package com.dravivo.workflows.model.workflows

import java.util
import java.util.{Collections, UUID}

import com.dravivo.modelstorage.{ModelProperty, ModelElement}

abstract class ModelWorkflowTask(id: UUID, container: ModelElement) extends ModelWorkflowActivity(id, container) {
  @ModelProperty(name = "Outcomes", elementType = classOf[ModelWorkflowTaskOutcome])
  protected var outcomes: util.List[ModelWorkflowTaskOutcome] = new util.ArrayList[ModelWorkflowTaskOutcome]()

  /**
   * Callers get a read-only view that throws on modification but still shows later changes to the
   * internal list.
   */
  def getOutcomes: util.List[ModelWorkflowTaskOutcome] = Collections.unmodifiableList(this.outcomes)
}
