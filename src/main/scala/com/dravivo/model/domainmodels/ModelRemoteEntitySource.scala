package com.dravivo.model.domainmodels

import java.util

import com.dravivo.modelstorage.ModelElement

/**
 * Marks an entity whose objects come from a remote source rather than from the app's own database:
 * sourceType names the connection bus's data source query handler that answers queries on it,
 * sourceDocument the model document of the source (e.g. a consumed OData service), and the remote
 * key attributes identify an object at the source. In the model file: the entity's "remoteSource".
 */
trait ModelRemoteEntitySource extends ModelElement {
  def getSourceType: String

  def getSourceDocument: String

  def getRemoteKeyAttributes: util.List[String]
}
