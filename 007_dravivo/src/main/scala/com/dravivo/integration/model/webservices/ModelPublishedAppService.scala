/*
 * Declares a published app service model element whose behaviour all comes from
 * ModelPublishedServiceBase.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

class ModelPublishedAppService(id: UUID, container: ModelElement) extends ModelPublishedServiceBase(id, container)
