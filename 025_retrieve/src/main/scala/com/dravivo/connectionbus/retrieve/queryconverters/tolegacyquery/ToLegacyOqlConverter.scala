/*
 * Builds a converter whose behaviour comes from the mixed-in ConverterHelper and Oql tree traits,
 * with their abstract members supplied as constructor fields. The primary constructor is private,
 * so callers go through the auxiliary constructors. These turn an optional mapping.Mapper into the
 * ConverterMapper the traits read.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.{IDomainModelUtil, mapping}
import com.dravivo.datastorage.query.schema.QuerySchema
import com.dravivo.datastorage.query.plans.Select

class ToLegacyOqlConverter private (override val domainModelUtil: IDomainModelUtil,
                                    override val mapper: DatabaseSpecificNameMapping.ConverterMapper,
                                    override val dbType: Option[DbmsType],
                                    override val fromLegacySelect: Option[Select],
                                    override val schema: Option[QuerySchema.EntityQuerySchema])
  extends ConverterHelper with OqlTreeConverter with OqlTreeExprConverter with OqlTreePredicateConverter {

  /**
   * Every parameter but domainModelUtil defaults to None, so new ToLegacyOqlConverter(util) gets
   * the identity name mapper and no database type, select or schema.
   */
  def this(domainModelUtil: IDomainModelUtil,
           mapper: Option[mapping.Mapper] = None,
           dbType: Option[DbmsType] = None,
           fromLegacySelect: Option[Select] = None,
           schema: Option[QuerySchema.EntityQuerySchema] = None) = {
    // A given mapper is wrapped twice: first in MapperDatabaseNameMapper together with
    // domainModelUtil, then in ConverterMapper.
    this(domainModelUtil,
         // Without a mapper, names are passed through unchanged
         mapper = mapper
           .map(mapper => new DatabaseSpecificNameMapping.MapperDatabaseNameMapper(mapper, domainModelUtil))
           .map(new DatabaseSpecificNameMapping.ConverterMapper(_))
           .getOrElse(new DatabaseSpecificNameMapping.ConverterMapper(DatabaseSpecificNameMapping.IdentityNameMapper)),
         dbType = dbType,
         fromLegacySelect = fromLegacySelect,
         schema = schema
    )
  }

  /**
   * withDatabaseMappings chooses whether entity and member names are mapped onto table and column
   * names through mapper (true) or kept as model names (false).
   */
  def this(domainModelUtil: IDomainModelUtil, mapper: Option[mapping.Mapper], dbType: DbmsType, withDatabaseMappings: Boolean) =
    // With withDatabaseMappings false, a supplied mapper is discarded and the identity mapper
    // applies; Option(dbType) yields None for a null dbType.
    this(domainModelUtil,
         mapper = if (withDatabaseMappings) mapper else None,
         dbType = Option(dbType))
}
