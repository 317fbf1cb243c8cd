package com.dravivo.integration.model.odata

import com.dravivo.datastorage.model.Model.ModelEntityType

/**
 * A query to a consumed OData service for the objects of entityType. ignoreCustomRequestQuery
 * leaves out the query options the model adds to every request of the entity.
 */
final case class ODataQuery(entityType: ModelEntityType, ignoreCustomRequestQuery: Boolean, queries: QueryOperations)
