package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

/** The key of a remote entity of a consumed OData service (ModelODataEntity.Key). */
class ModelODataKey(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)

/** A property of a remote entity of a consumed OData service (ModelODataEntity.Attributes). */
class ModelODataAttribute(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
