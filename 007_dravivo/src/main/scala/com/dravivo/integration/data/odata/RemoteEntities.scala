/*
 * Declares lookup of remote entities, each paired with its OData source, from a source document,
 * and of navigation properties by entity name.
 */
package com.dravivo.integration.data.odata
import com.dravivo.integration.model.rest.ModelODataRemoteEntitySource
import com.dravivo.model.domainmodels.{ModelAssociation, ModelEntity}

trait RemoteEntities {
  def findEntities(sourceDocument: String): Vector[(ModelEntity, ModelODataRemoteEntitySource)]
  def findNavigationProperties(entityName: String): Vector[(String, ModelAssociation, Boolean)]
}
