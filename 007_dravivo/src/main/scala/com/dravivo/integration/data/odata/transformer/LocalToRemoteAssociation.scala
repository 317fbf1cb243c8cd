/*
 * Rewrites a query so its join paths use the remote OData service's names. The Select plan is
 * walked top down, and in each ResolvedTable's path the origin table is renamed to its remote
 * entity and each step's association gets its navigation property name. The oDataEntities map,
 * keyed by local entity name, supplies both.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.{ResolvedPath, ResolvedTable}
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.model.rest.ModelODataNavigationProperty

/**
 * LocalToRemoteAssociation re-writes AssociationType in QueryDef to their actual representations
 * at the remote OData Service. (which might be different to local names)
 */
case class LocalToRemoteAssociation(oDataEntities: Map[String, ODataEntity]) extends Function[QueryDef, QueryDef] {
  override def apply(queryDef: QueryDef): QueryDef = {
    queryDef.copy(
      query = transform(queryDef.query)
    )
  }

  private def transform(queryDef: Select): Select = {
    queryDef.transform down {
      case resolvedTable: ResolvedTable =>
        transformTable(resolvedTable)
    }
  }

  /**
   * The table's own name is kept; only its path's origin and steps change.
   */
  private def transformTable(table: ResolvedTable): ResolvedTable = {
    table.copy(
      resolvedPath = table.resolvedPath.map {
        paths =>
          paths.copy(
            origin = new SimpleResolvedTable(paths.origin),
            path = paths.path.map {
              path =>
                transformModelAssociationPath(path)
            }
          )
      }
    )
  }

  private def transformModelAssociationPath(path: ResolvedPath.Step): ResolvedPath.Step = {
    // The parent entity name must be a key in oDataEntities, or Map.apply throws.
    val oDataEntity: ODataEntity = oDataEntities(path.association.parent.name)
    // The first navigation property whose association matches supplies the remote name.
    val associationNameInOData = oDataEntity.navigationProperties.find(association => association.getAssociation == path.association.name) match {
      case Some(association: ModelODataNavigationProperty) =>
        association.getName
    }

    ResolvedPath.Step(
      association = RemoteModelAssociationType(path.association, associationNameInOData),
      destination = path.destination
    )
  }

  private class SimpleResolvedTable(table: ResolvedTable) extends ResolvedTable(
    entityType = table.entityType,
    alias = table.alias,
    resolvedPath = table.resolvedPath
  ) {
    /**
     * Only the name changes; entity type, alias and path stay those of the wrapped table.
     */
    override val name: String = oDataEntities(table.name).entity
  }
}
