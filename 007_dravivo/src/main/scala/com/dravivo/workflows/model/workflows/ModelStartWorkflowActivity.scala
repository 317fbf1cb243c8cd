/*
 * A workflow activity subtype with no members of its own, so only its class sets it apart.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

class ModelStartWorkflowActivity(id: UUID, container: ModelElement) extends ModelWorkflowActivity(id, container){

}
