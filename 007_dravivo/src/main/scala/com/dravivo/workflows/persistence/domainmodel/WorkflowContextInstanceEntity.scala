/*
 * Wraps an EntityInstance for a workflow context record and exposes only its id.
 */
package com.dravivo.workflows.persistence.domainmodel

import com.dravivo.workflows.persistence.{EntityId, EntityInstance}

case class WorkflowContextInstanceEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id
}
