package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.datastorage.query.plans.Select

/**
  * Result of transforming query to legacy format.
  *
  * @param withDatabaseMappings Indicates is result contains wrong query with database mappings that needs to be fixed(see other comments) or not(not necessarily means that is was already fixed).
  * @param fromLegacySelect Optional legacy queries
  * @param querySchema Optional schema of query, is not present when query was not executed
  */
case class ToLegacyOptions(withDatabaseMappings: Boolean,
                           fromLegacySelect: Option[Select] = None,
                           querySchema: Option[EntityQuerySchema] = None)
