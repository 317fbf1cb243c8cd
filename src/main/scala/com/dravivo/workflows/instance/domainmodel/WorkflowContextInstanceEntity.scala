package com.dravivo.workflows.instance.domainmodel

import com.dravivo.workflows.external.{EntityId, EntityInstance}

/** The object a workflow is started for (of the workflow's context entity). */
case class WorkflowContextInstanceEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id
}
