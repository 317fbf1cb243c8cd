package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

/** A service the project publishes, as an element of the model (the base of ModelPublishedAppService). */
abstract class ModelPublishedServiceBase(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
